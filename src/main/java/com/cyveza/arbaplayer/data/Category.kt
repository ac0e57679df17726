/*
 * Holds one category's id and display name.
 */
package com.cyveza.arbaplayer.data

data class Category(val id: String, val name: String)
