/*
 * Example processor for the room endpoint, added to the server's chain by the factory. Every
 * answer is continueWith, so it never stops the chain. It only reports whether it accepted the
 * connection or handled the message.
 */
package com.altatix.websocketevent.example

import com.altatix.websocketevent.api.ProcessorResult
import com.altatix.websocketevent.api.WebSocketEventBus
import com.altatix.websocketevent.api.WebSocketEventProcessor
import com.altatix.websocketevent.api.WebSocketSessionRegistry
import com.altatix.websocketevent.api.model.WebSocketMessage
import io.micronaut.websocket.CloseReason

/**
 * The caller's part: accepts users that give ?user=, and handles subscribe, unsubscribe and
 * publish, on the message's topic or else on the room's.
 */
class RoomProcessor(
    private val sessionRegistry: WebSocketSessionRegistry,
    private val eventBus: WebSocketEventBus,
) : WebSocketEventProcessor {
    /**
     * Accepts only when user is present and not blank, so a ?user= with an empty value is refused.
     */
    override suspend fun onOpen(
        sessionId: String,
        queryParams: Map<String, String>,
        pathParams: Map<String, String>,
    ): ProcessorResult<Boolean> = ProcessorResult.continueWith(!queryParams["user"].isNullOrBlank())

    override suspend fun onMessage(
        sessionId: String,
        message: WebSocketMessage,
        queryParams: Map<String, String>,
        pathParams: Map<String, String>,
    ): ProcessorResult<Boolean> {
        // A message with no topic sent on /ws/lobby targets room:lobby.
        val topic = message.topic ?: "room:${pathParams["room"]}"
        // publish sends the payload to the bus, or an empty string when there is none, together
        // with the metadata. Unknown actions return false so later processors may still handle
        // them.
        when (message.action) {
            "subscribe" -> sessionRegistry.subscribe(sessionId, topic)
            "unsubscribe" -> sessionRegistry.unsubscribe(sessionId, topic)
            "publish" -> eventBus.emit(topic, message.payload.orEmpty(), message.metadata)
            else -> return ProcessorResult.continueWith(false)
        }
        return ProcessorResult.continueWith(true)
    }

    override suspend fun onClose(
        sessionId: String,
        queryParams: Map<String, String>,
        pathParams: Map<String, String>,
        closeReason: CloseReason,
    ): ProcessorResult<Unit> = ProcessorResult.continueWith(Unit)

    override suspend fun onError(
        sessionId: String,
        queryParams: Map<String, String>,
        pathParams: Map<String, String>,
        error: Throwable,
    ): ProcessorResult<Unit> = ProcessorResult.continueWith(Unit)
}
