/*
 * Tracks open sessions with their ConnectionContext and maps subscriptions in both directions.
 * Topic lookups give the subscribed sessions, and session lookups give the subscribed topics.
 */
package com.altatix.websocketevent.api

import com.altatix.websocketevent.api.model.ConnectionContext
import io.micronaut.websocket.WebSocketSession

interface WebSocketSessionRegistry {
    suspend fun register(session: WebSocketSession, context: ConnectionContext)
    suspend fun unregister(sessionId: String)
    suspend fun subscribe(sessionId: String, topic: String)
    suspend fun unsubscribe(sessionId: String, topic: String)
    suspend fun unsubscribeAll(sessionId: String)
    /**
     * Read lookups are non-suspending, unlike the mutating calls above.
     */
    fun getSessionsByTopic(topic: String): List<WebSocketSession>
    fun getTopicsBySession(sessionId: String): Set<String>
    fun getSession(sessionId: String): WebSocketSession?
    fun getContext(sessionId: String): ConnectionContext?
    fun getAllSessions(): List<WebSocketSession>
    fun getConnectionCount(): Int
    fun getTopicSubscriberCount(topic: String): Int
}
