/*
 * Unchecked exception that carries only a message and passes no cause to the base.
 */
package com.altatix.websocketevent.api.exception

class InvalidTopicException(message: String) : WebSocketEventException(message)
