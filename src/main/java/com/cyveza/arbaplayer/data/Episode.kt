/*
 * Holds one series episode with its play URL; plot, poster and duration are optional.
 */
package com.cyveza.arbaplayer.data

data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val url: String,
    val plot: String? = null,
    val poster: String? = null,
    val durationSecs: Int? = null,
)
