/*
 * Holds one series entry; only id, name, cover and categoryId must be given, and episodes default
 * to empty.
 */
package com.cyveza.arbaplayer.data

data class SeriesItem(
    val id: String,
    val name: String,
    val cover: String?,
    val categoryId: String,
    val rating: String? = null,
    val year: String? = null,
    val plot: String? = null,
    val episodes: List<Episode> = emptyList(),
    val added: Long? = null,
)
