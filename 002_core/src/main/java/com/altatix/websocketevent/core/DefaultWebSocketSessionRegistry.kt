package com.altatix.websocketevent.core

import com.altatix.websocketevent.api.WebSocketSessionRegistry
import com.altatix.websocketevent.api.model.ConnectionContext
import io.micronaut.websocket.WebSocketSession
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps topicSubscribers and sessionTopics as two views of the same subscriptions; every change
 * updates both.
 */
class DefaultWebSocketSessionRegistry : WebSocketSessionRegistry {

    // Map of sessionId to WebSocketSession
    private val sessions = ConcurrentHashMap<String, WebSocketSession>()

    // Map of sessionId to ConnectionContext
    private val contexts = ConcurrentHashMap<String, ConnectionContext>()

    // Map of topic to set of sessionIds
    private val topicSubscribers = ConcurrentHashMap<String, MutableSet<String>>()

    // Map of sessionId to set of topics
    private val sessionTopics = ConcurrentHashMap<String, MutableSet<String>>()

    override suspend fun register(session: WebSocketSession, context: ConnectionContext) {
        sessions[session.id] = session
        contexts[session.id] = context
        // Each registration starts with an empty topic set; subscribe records a topic under the
        // session only when this set exists.
        sessionTopics[session.id] = ConcurrentHashMap.newKeySet()
    }

    /**
     * Topic subscriptions are dropped before sessionTopics is removed, because unsubscribeAll
     * reads sessionTopics to find which topic sets hold this id.
     */
    override suspend fun unregister(sessionId: String) {
        // Remove all topic subscriptions for this session
        unsubscribeAll(sessionId)

        // Remove session and context
        sessions.remove(sessionId)
        contexts.remove(sessionId)
        sessionTopics.remove(sessionId)
    }

    override suspend fun subscribe(sessionId: String, topic: String) {
        // Added inside compute, so a concurrent clean-up cannot drop the set after this add.
        topicSubscribers.compute(topic) { _, ids -> (ids ?: ConcurrentHashMap.newKeySet()).apply { add(sessionId) } }
        sessionTopics[sessionId]?.add(topic)
    }

    override suspend fun unsubscribe(sessionId: String, topic: String) {
        topicSubscribers[topic]?.remove(sessionId)
        sessionTopics[sessionId]?.remove(topic)

        // Clean up empty topic sets, checked and removed in one step against subscribe
        topicSubscribers.computeIfPresent(topic) { _, ids -> if (ids.isEmpty()) null else ids }
    }

    override suspend fun unsubscribeAll(sessionId: String) {
        sessionTopics[sessionId]?.forEach { topic ->
            topicSubscribers[topic]?.remove(sessionId)
            // Clean up empty topic sets, checked and removed in one step against subscribe
            topicSubscribers.computeIfPresent(topic) { _, ids -> if (ids.isEmpty()) null else ids }
        }
        sessionTopics[sessionId]?.clear()
    }

    override fun getSessionsByTopic(topic: String): List<WebSocketSession> {
        val sessionIds = topicSubscribers[topic] ?: return emptyList()
        // Ids with no entry in sessions are skipped, so the result holds only registered sessions.
        return sessionIds.mapNotNull { sessions[it] }
    }

    override fun getTopicsBySession(sessionId: String): Set<String> {
        // Returns a copy, so callers cannot change the registry's set.
        return sessionTopics[sessionId]?.toSet() ?: emptySet()
    }

    override fun getSession(sessionId: String): WebSocketSession? {
        return sessions[sessionId]
    }

    override fun getContext(sessionId: String): ConnectionContext? {
        return contexts[sessionId]
    }

    override fun getAllSessions(): List<WebSocketSession> {
        return sessions.values.toList()
    }

    override fun getConnectionCount(): Int {
        // Counts registered sessions, not subscriptions.
        return sessions.size
    }

    override fun getTopicSubscriberCount(topic: String): Int {
        return topicSubscribers[topic]?.size ?: 0
    }
}
