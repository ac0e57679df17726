/*
 * Holds one EPG listing of a channel; start and end are in ms.
 */
package com.cyveza.arbaplayer.data

data class EpgProgram(val title: String, val description: String, val start: Long, val end: Long)
