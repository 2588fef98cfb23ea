package com.altatix.websocketevent.api.model

/**
 * Context of a WebSocket connection.
 */
data class ConnectionContext(
    val sessionId: String,
    val queryParams: Map<String, String>,
    val pathParams: Map<String, String>,
    val connectedAt: Long = System.currentTimeMillis(),
)
