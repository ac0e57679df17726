/*
 * The one shared OkHttp client that M3uParser and XtreamClient send their requests through.
 */
package com.cyveza.arbaplayer.data

import okhttp3.OkHttpClient

object Http {
    val client = OkHttpClient()
}
