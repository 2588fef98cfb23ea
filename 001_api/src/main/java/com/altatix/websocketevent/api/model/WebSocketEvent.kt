/*
 * Event record whose metadata defaults to empty, while the caller must supply the id, topic,
 * payload and timestamp.
 */
package com.altatix.websocketevent.api.model

data class WebSocketEvent(
    val id: String,
    val topic: String,
    val payload: String,
    val metadata: Map<String, String> = emptyMap(),
    val timestamp: Long,
)
