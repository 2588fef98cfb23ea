/*
 * Unlike the other two subclasses shown, it takes an optional cause and passes it up to the sealed
 * base.
 */
package com.altatix.websocketevent.api.exception

class EventBusUnavailableException(message: String, cause: Throwable? = null) : WebSocketEventException(message, cause)
