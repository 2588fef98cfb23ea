/*
 * Sealed unchecked base, so its subclasses must be in this module and package, and a when over
 * them can be exhaustive.
 */
package com.altatix.websocketevent.api.exception

sealed class WebSocketEventException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
