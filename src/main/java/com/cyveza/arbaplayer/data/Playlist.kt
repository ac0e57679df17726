/*
 * Holds the panel address and the account credentials that XtreamClient signs every request with.
 */
package com.cyveza.arbaplayer.data

data class Playlist(val server: String, val username: String, val password: String)
