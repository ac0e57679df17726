/*
 * Holds optional item metadata; every field is a nullable string defaulting to null, so any subset
 * works.
 */
package com.cyveza.arbaplayer.data

data class MediaInfo(
    val plot: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val release: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val backdrop: String? = null,
    val poster: String? = null
)
