package com.cyveza.arbaplayer.data.license

import kotlinx.serialization.Serializable

/** A panel account that the licence reply hands to the app. */
@Serializable
data class ServerPlaylist(
    val server: String? = null,
    val username: String? = null,
    val password: String? = null
)
