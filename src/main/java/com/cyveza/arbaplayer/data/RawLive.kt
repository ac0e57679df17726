/*
 * Holds one live stream record decoded by kotlinx.serialization, every field an optional string.
 */
package com.cyveza.arbaplayer.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let absent keys decode.
 */
@Serializable
class RawLive(
    val stream_id: String? = null,
    val name: String? = null,
    val stream_icon: String? = null,
    val category_id: String? = null,
    val epg_channel_id: String? = null,
    val num: String? = null,
    val tv_archive: String? = null,
    val tv_archive_duration: String? = null
)
