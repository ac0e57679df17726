/*
 * Pairs live categories with live channels, and the playlist's EPG URL when it names one.
 */
package com.cyveza.arbaplayer.data

data class LiveContent(
    val categories: List<Category>,
    val channels: List<Channel>,
    val epgUrl: String? = null,
)
