/*
 * Bridges Micronaut WebSocket callbacks to the library server, blocking each callback on the
 * server's suspend functions. The context returned by onOpen is stored under the session id.
 * Messages and close events are forwarded only for sessions with a stored context. Errors are
 * always forwarded, with null as the context when none is stored.
 */
package com.altatix.websocketevent.example

import com.altatix.websocketevent.api.WebSocketServer
import com.altatix.websocketevent.api.model.ConnectionContext
import io.micronaut.websocket.CloseReason
import io.micronaut.websocket.WebSocketSession
import io.micronaut.websocket.annotation.OnClose
import io.micronaut.websocket.annotation.OnError
import io.micronaut.websocket.annotation.OnMessage
import io.micronaut.websocket.annotation.OnOpen
import io.micronaut.websocket.annotation.ServerWebSocket
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands Micronaut's WebSocket lifecycle to the library's server, keeping each session's context.
 */
@ServerWebSocket("/ws/{room}")
class EventSocket(private val server: WebSocketServer) {
    private val contexts = ConcurrentHashMap<String, ConnectionContext>()

    @OnOpen
    fun onOpen(session: WebSocketSession) {
        val context = runBlocking { server.onOpen(session) }
        if (context == null) {
            // A null context means the processor chain refused the connection.
            session.close(CloseReason.POLICY_VIOLATION)
        } else {
            contexts[session.id] = context
        }
    }

    @OnMessage
    fun onMessage(message: String, session: WebSocketSession) {
        // Messages from a session without a stored context, such as a refused one, are dropped.
        val context = contexts[session.id] ?: return
        runBlocking { server.onMessage(session, message, context) }
    }

    @OnClose
    fun onClose(session: WebSocketSession, closeReason: CloseReason) {
        // Removing the context first makes a second close for the same id a no-op.
        val context = contexts.remove(session.id) ?: return
        runBlocking { server.onClose(session, context, closeReason) }
    }

    @OnError
    fun onError(session: WebSocketSession, error: Throwable) {
        runBlocking { server.onError(session, contexts[session.id], error) }
    }
}
