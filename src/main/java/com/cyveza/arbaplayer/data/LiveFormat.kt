/*
 * Live stream format: AUTO takes the panel's choice, HLS asks for m3u8 and TS for ts.
 */
package com.cyveza.arbaplayer.data

enum class LiveFormat { AUTO, HLS, TS }
