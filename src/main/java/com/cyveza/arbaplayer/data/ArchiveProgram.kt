/*
 * Holds one past program of a channel's catch-up archive; start and end are in ms.
 */
package com.cyveza.arbaplayer.data

data class ArchiveProgram(val title: String, val description: String, val start: Long, val end: Long)
