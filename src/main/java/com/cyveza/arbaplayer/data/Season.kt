/*
 * Groups a season's episodes, in list order, under its number.
 */
package com.cyveza.arbaplayer.data

data class Season(val number: Int, val episodes: List<Episode>)
