/*
 * Built like the topic error: it takes only a message, is unchecked and extends the sealed base.
 */
package com.altatix.websocketevent.api.exception

class PayloadTooLargeException(message: String) : WebSocketEventException(message)
