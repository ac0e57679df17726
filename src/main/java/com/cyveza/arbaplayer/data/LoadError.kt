/*
 * Closed set of loading failures; each subclass passes either a fixed or a caller-given message to
 * Exception.
 */
package com.cyveza.arbaplayer.data

sealed class LoadError(message: String) : Exception(message) {
    class Network(message: String) : LoadError(message)
    class Auth : LoadError("auth")
    class Expired : LoadError("expired")
    class Format(message: String) : LoadError(message)
    class Empty : LoadError("empty")
}
