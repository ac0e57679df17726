/*
 * Holds one VOD entry; only id, name, poster and categoryId must be given, and the rest default to
 * null.
 */
package com.cyveza.arbaplayer.data

data class VodItem(
    val id: String,
    val name: String,
    val poster: String?,
    val categoryId: String,
    val rating: String? = null,
    val year: String? = null,
    val url: String? = null,
    val ext: String? = null,
    val added: Long? = null,
)
