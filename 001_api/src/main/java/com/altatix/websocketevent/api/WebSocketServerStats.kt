/*
 * Immutable snapshot of connection, topic and subscription counts, plus a Redis connectivity flag.
 */
package com.altatix.websocketevent.api

data class WebSocketServerStats(
    val activeConnections: Int,
    val activeTopics: Int,
    val totalSubscriptions: Int,
    val redisConnected: Boolean
)
