/*
 * Groups live, movie and series content into one value.
 */
package com.cyveza.arbaplayer.data

data class M3uResult(
    val live: LiveContent,
    val movies: VodContent,
    val series: SeriesContent
)
