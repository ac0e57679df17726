/*
 * Pairs a list of categories with a list of series items.
 */
package com.cyveza.arbaplayer.data

data class SeriesContent(val categories: List<Category>, val items: List<SeriesItem>)
