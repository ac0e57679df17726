/*
 * Holds one live channel with its play URL; archiveDays is 0 when the channel has no catch-up.
 */
package com.cyveza.arbaplayer.data

data class Channel(
    val streamId: String,
    val name: String,
    val logo: String?,
    val categoryId: String,
    val url: String,
    val epgChannelId: String? = null,
    val number: Int = 0,
    val archiveDays: Int = 0,
)
