/*
 * Closed set of loading failures; each subclass passes either a fixed or a caller-given message to
 * Exception.
 */
package com.cyveza.arbaplayer.data

sealed class LoadError(message: String) : Exception(message) {
    class Network(cause: String) : LoadError(cause)
    class Auth() : LoadError("auth")
    class Expired() : LoadError("expired")
    class Format(cause: String) : LoadError(cause)
    class Empty() : LoadError("empty")
}
