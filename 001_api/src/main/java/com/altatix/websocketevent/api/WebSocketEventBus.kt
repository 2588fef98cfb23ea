/*
 * Publishes string payloads to a topic, one at a time or as a batch, returning WebSocketEvent
 * results; metadata defaults to empty.
 */
package com.altatix.websocketevent.api

import com.altatix.websocketevent.api.model.WebSocketEvent

interface WebSocketEventBus {
    suspend fun emit(topic: String, payload: String, metadata: Map<String, String> = emptyMap()): WebSocketEvent
    suspend fun emitBatch(topic: String, payloads: List<String>, metadata: Map<String, String> = emptyMap()): List<WebSocketEvent>
}
