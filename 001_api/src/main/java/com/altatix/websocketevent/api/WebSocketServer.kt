package com.altatix.websocketevent.api

import com.altatix.websocketevent.api.model.ConnectionContext
import io.micronaut.websocket.CloseReason
import io.micronaut.websocket.WebSocketSession

interface WebSocketServer {
    /**
     * The returned ConnectionContext is what onMessage and onClose take as their context; null
     * means the connection was rejected.
     */
    suspend fun onOpen(session: WebSocketSession): ConnectionContext?
    suspend fun onMessage(session: WebSocketSession, message: String, context: ConnectionContext)
    suspend fun onClose(session: WebSocketSession, context: ConnectionContext, closeReason: CloseReason)
    /**
     * Unlike the other hooks, context is nullable here, so errors must be handled without a
     * ConnectionContext.
     */
    suspend fun onError(session: WebSocketSession, context: ConnectionContext?, error: Throwable)
    suspend fun start()
    suspend fun stop()
    suspend fun getStats(): WebSocketServerStats
}
