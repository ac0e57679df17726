/*
 * Combines one series' media info with its list of seasons.
 */
package com.cyveza.arbaplayer.data

data class SeriesDetail(val info: MediaInfo, val seasons: List<Season>)
