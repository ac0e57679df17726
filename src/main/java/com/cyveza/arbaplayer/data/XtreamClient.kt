/*
 * Provides two private JSON helpers: a text decoder that tries base64 and falls back to the input,
 * and a key lookup that reads primitive content.
 */
package com.cyveza.arbaplayer.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okio.ByteString.Companion.decodeBase64

// Returns the base64-decoded text if it decodes to printable text, otherwise the original value.
private fun decodeMaybeBase64(value: String): String {
    if (value.isBlank()) return ""
    return try {
        // Input that does not decode as base64 comes back as given, without trimming.
        val dec = value.decodeBase64()?.utf8() ?: return value
        // Rejects U+FFFD, which invalid UTF-8 decodes to, and control characters other than
        // newline, carriage return and tab.
        val printable = dec.isNotEmpty() && dec.all {
            it.code != 0xFFFD && (!it.isISOControl() || it == '\n' || it == '\r' || it == '\t')
        }
        if (printable) dec.trim() else value.trim()
    } catch (_: Throwable) {
        value
    }
}

/**
 * Yields null for a missing key, a JSON null, or an object or array value.
 */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
