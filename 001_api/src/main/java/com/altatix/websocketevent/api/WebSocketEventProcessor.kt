/*
 * Declares the lifecycle hooks a processor implements for a connection: open, message, close and
 * error. Each hook receives the session id and the connection's query and path parameters, and
 * returns a ProcessorResult whose continueChain flag decides whether the next processor runs.
 */
package com.altatix.websocketevent.api

import com.altatix.websocketevent.api.model.WebSocketMessage
import io.micronaut.websocket.CloseReason

interface WebSocketEventProcessor {
    suspend fun onOpen(
        sessionId: String,
        queryParams: Map<String, String>,
        pathParams: Map<String, String>
    ): ProcessorResult<Boolean>

    suspend fun onMessage(
        sessionId: String,
        message: WebSocketMessage,
        queryParams: Map<String, String>,
        pathParams: Map<String, String>
    ): ProcessorResult<Boolean>

    /**
     * Close and error hooks carry no decision value, so they return Unit.
     */
    suspend fun onClose(
        sessionId: String,
        queryParams: Map<String, String>,
        pathParams: Map<String, String>,
        closeReason: CloseReason
    ): ProcessorResult<Unit>

    suspend fun onError(
        sessionId: String,
        queryParams: Map<String, String>,
        pathParams: Map<String, String>,
        error: Throwable
    ): ProcessorResult<Unit>
}
