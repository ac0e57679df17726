/*
 * Holds one series record decoded by kotlinx.serialization, every field an optional string.
 */
package com.cyveza.arbaplayer.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let absent keys decode.
 */
@Serializable
class RawSeries(
    val name: String? = null,
    val series_id: String? = null,
    val cover: String? = null,
    val category_id: String? = null,
    val rating: String? = null,
    val year: String? = null,
    val releaseDate: String? = null,
    val last_modified: String? = null
)
