/*
 * Message record where only the action is required; topic and payload default to null and metadata
 * to empty.
 */
package com.altatix.websocketevent.api.model

data class WebSocketMessage(
    val action: String,
    val topic: String? = null,
    val payload: String? = null,
    val metadata: Map<String, String> = emptyMap(),
)
