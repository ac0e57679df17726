/*
 * Pairs a category list with a VOD item list in one immutable value.
 */
package com.cyveza.arbaplayer.data

data class VodContent(
    val categories: List<Category>,
    val items: List<VodItem>,
)
