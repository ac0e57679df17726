/*
 * Holds one movie record decoded by kotlinx.serialization, every field an optional string.
 */
package com.cyveza.arbaplayer.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let absent keys decode.
 */
@Serializable
class RawVod(
    val stream_id: String? = null,
    val name: String? = null,
    val stream_icon: String? = null,
    val category_id: String? = null,
    val rating: String? = null,
    val year: String? = null,
    val container_extension: String? = null,
    val added: String? = null
)
