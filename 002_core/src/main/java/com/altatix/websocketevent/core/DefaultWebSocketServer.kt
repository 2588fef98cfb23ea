package com.altatix.websocketevent.core

import com.altatix.logging.Logging
import com.altatix.logging.debug
import com.altatix.logging.info
import com.altatix.logging.severe
import com.altatix.logging.warn
import com.altatix.websocketevent.api.WebSocketEventProcessor
import com.altatix.websocketevent.api.WebSocketServer
import com.altatix.websocketevent.api.WebSocketServerStats
import com.altatix.websocketevent.api.WebSocketSessionRegistry
import com.altatix.websocketevent.api.config.WebSocketEventConfig
import com.altatix.websocketevent.api.model.ConnectionContext
import com.altatix.websocketevent.api.model.WebSocketEvent
import com.altatix.websocketevent.api.model.WebSocketMessage
import com.fasterxml.jackson.databind.ObjectMapper
import io.micronaut.websocket.CloseReason
import io.micronaut.websocket.WebSocketSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.redisson.api.RTopic
import org.redisson.api.RedissonClient
import org.redisson.api.redisnode.RedisNodes
import org.redisson.codec.TypedJsonJacksonCodec

/**
 * Default implementation of [WebSocketServer] that handles WebSocket lifecycle
 * and bridges connections with Redis Pub/Sub for multi-instance broadcasting.
 *
 * This implementation delegates message handling to registered [WebSocketEventProcessor]s,
 * allowing applications to customize event processing while the framework manages
 * connection lifecycle and broadcasting.
 *
 * @property redissonClient The Redis client for Pub/Sub operations
 * @property sessionRegistry The registry for tracking active WebSocket sessions
 * @property objectMapper Jackson ObjectMapper for JSON serialization
 * @property config WebSocket event configuration
 * @property processors List of event processors to handle WebSocket events
 */
class DefaultWebSocketServer(
    private val redissonClient: RedissonClient,
    private val sessionRegistry: WebSocketSessionRegistry,
    private val objectMapper: ObjectMapper,
    private val config: WebSocketEventConfig,
    private val processors: List<WebSocketEventProcessor>
) : WebSocketServer, Logging {

    /**
     * SupervisorJob keeps one failed child, such as a single handleRedisEvent launch, from
     * cancelling the scope and its Redis subscription loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Volatile because the subscription loop reads this on an IO thread while start and stop write
     * it from the caller's thread.
     */
    @Volatile
    private var running = false

    /**
     * Handles WebSocket connection opened event.
     * Executes the processors' onOpen methods in order.
     */
    override suspend fun onOpen(session: WebSocketSession): ConnectionContext? {
        try {
            // Extract the query string's parameters and the path variables
            val queryParams = extractQueryParams(session)
            val pathParams = extractPathParams(session)
            val sessionId = session.id

            // Execute processor chain - a rejecting processor that continues the chain rejects the connection
            var accepted = false
            // Chain rule: a processor returning value false with continueChain true rejects at
            // once. A processor returning continueChain false ends the chain, and its value
            // decides. Otherwise the next processor runs and may override. Example: A gives (true,
            // continue), then B gives (false, stop), so accepted is false and the connection is
            // rejected.
            for (processor in processors) {
                val result = processor.onOpen(sessionId, queryParams, pathParams)
                accepted = result.value

                if (result.continueChain && !accepted) {
                    warn { "Connection rejected by processor: ${processor::class.simpleName}" }
                    return null
                } else if (!result.continueChain) {
                    info { "Processor chain stopped at: ${processor::class.simpleName}" }
                    break
                }
            }

            // Also covers an empty processor list, which rejects every connection.
            if (!accepted) {
                warn { "No processor accepted connection: $sessionId" }
                return null
            }

            // Create context and register session
            val context = ConnectionContext(
                sessionId = sessionId,
                queryParams = queryParams,
                pathParams = pathParams
            )

            // Registration happens only after acceptance, so rejected sessions never appear in
            // topic lookups.
            sessionRegistry.register(session, context)

            debug { "WebSocket connection opened: $sessionId" }

            // Default subscription to session-specific topic
            sessionRegistry.subscribe(sessionId, "session:$sessionId")

            return context
        } catch (e: Exception) {
            // Any exception counts as a rejection, the same as a null from the chain.
            severe(e) { "Error in onOpen for session: ${session.id}" }
            return null
        }
    }

    /**
     * Handles WebSocket message received event.
     * Parses the message and delegates to processors.
     */
    override suspend fun onMessage(
        session: WebSocketSession,
        message: String,
        context: ConnectionContext
    ) {
        try {
            // Parse message
            val wsMessage = try {
                objectMapper.readValue(message, WebSocketMessage::class.java)
            } catch (e: Exception) {
                warn(e) { "Invalid message format from ${session.id}: $message" }
                sendError(session, "Invalid message format")
                // Returns before the outer catch, so a malformed message gets exactly one error
                // reply.
                return
            }

            // Execute processor chain - first processor to handle stops chain
            var handled = false
            // Message chain: stops at the first processor whose value is true or whose
            // continueChain is false, so handled reflects only the last processor run.
            for (processor in processors) {
                val result = processor.onMessage(
                    sessionId = context.sessionId,
                    message = wsMessage,
                    queryParams = context.queryParams,
                    pathParams = context.pathParams
                )

                handled = result.value

                if (!result.continueChain) {
                    info { "Message processor chain stopped at: ${processor::class.simpleName}" }
                    break
                } else if (handled) {
                    info { "Message handled by processor: ${processor::class.simpleName}" }
                    break
                }
            }

            if (!handled) {
                info { "Message not handled: ${wsMessage.action}" }
            }
        } catch (e: Exception) {
            severe(e) { "Error processing message from ${session.id}" }
            sendError(session, "Error processing message")
        }
    }

    /**
     * Handles WebSocket connection closed event.
     * Executes the processors' onClose methods.
     */
    override suspend fun onClose(
        session: WebSocketSession,
        context: ConnectionContext,
        closeReason: CloseReason
    ) {
        try {
            // Execute processor chain
            for (processor in processors) {
                val result = processor.onClose(
                    sessionId = context.sessionId,
                    queryParams = context.queryParams,
                    pathParams = context.pathParams,
                    closeReason = closeReason
                )

                if (!result.continueChain) {
                    break
                }
            }

            // Unregister session
            sessionRegistry.unregister(session.id)

            debug { "WebSocket connection closed: ${session.id}, reason: ${closeReason.reason}" }
        } catch (e: Exception) {
            severe(e) { "Error in onClose for session: ${session.id}" }
            // A failing processor must not leave the closed session registered
            sessionRegistry.unregister(session.id)
        }
    }

    /**
     * Handles WebSocket connection error event.
     * Delegates to processors and logs the error.
     */
    override suspend fun onError(
        session: WebSocketSession,
        context: ConnectionContext?,
        error: Throwable
    ) {
        try {
            // Context is null when the error comes before onOpen produced one, so processors see
            // empty maps.
            val queryParams = context?.queryParams ?: emptyMap()
            val pathParams = context?.pathParams ?: emptyMap()

            // Execute processor chain
            for (processor in processors) {
                val result = processor.onError(
                    sessionId = session.id,
                    queryParams = queryParams,
                    pathParams = pathParams,
                    error = error
                )

                if (!result.continueChain) {
                    break
                }
            }
        } catch (e: Exception) {
            severe(e) { "Error in error handler" }
        }

        // Logged whatever the processors returned or threw.
        severe(error) { "WebSocket error for session: ${session.id}" }
    }

    /**
     * Starts the server and subscribes to Redis Pub/Sub topics.
     */
    override suspend fun start() {
        if (running) {
            warn { "WebSocket server already running" }
            return
        }

        running = true
        debug { "Starting WebSocket server with ${processors.size} processors..." }

        // Subscribe to Redis events topic
        scope.launch {
            try {
                val topic = getEventsTopic()
                // The callback runs on a Redisson thread, so each event is relaunched on the scope
                // to keep sends off that thread.
                val listenerId = topic.addListener(WebSocketEvent::class.java) { channel, msg ->
                    debug { "Redis event received on channel: $channel, event topic: ${msg.topic}, eventId: ${msg.id}" }
                    scope.launch {
                        handleRedisEvent(msg)
                    }
                }
                debug { "Redis subscription started: ${buildEventsTopicKey()}, listenerId: $listenerId" }

                // Keep the subscription alive while running, and remove the listener when it ends
                try {
                    while (running && isActive) {
                        delay(1000)
                    }
                } finally {
                    topic.removeListener(listenerId)
                }
            } catch (e: Exception) {
                severe(e) { "Error in Redis subscription" }
            }
        }

        debug { "WebSocket server started" }
    }

    /**
     * Stops the server and cancels its coroutines.
     */
    override suspend fun stop() {
        if (!running) {
            return
        }

        debug { "Stopping WebSocket server..." }
        running = false

        // Cancel all coroutines and wait for them, keeping the scope open for a later start()
        scope.coroutineContext.job.children.forEach { it.cancelAndJoin() }

        debug { "WebSocket server stopped" }
    }

    /**
     * Returns server statistics.
     */
    override suspend fun getStats(): WebSocketServerStats {
        val topics = sessionRegistry.getAllSessions().map { sessionRegistry.getTopicsBySession(it.id) }
        return WebSocketServerStats(
            activeConnections = sessionRegistry.getConnectionCount(),
            activeTopics = topics.flatten().toSet().size,
            totalSubscriptions = topics.sumOf { it.size },
            redisConnected = isRedisConnected()
        )
    }

    /**
     * Handles incoming Redis events and forwards to appropriate sessions.
     */
    internal suspend fun handleRedisEvent(event: WebSocketEvent) {
        try {
            // Find sessions subscribed to this topic
            val sessions = sessionRegistry.getSessionsByTopic(event.topic)

            // Only sessions held by this instance are found here; other instances receive the same
            // Redis event and serve their own subscribers.
            if (sessions.isEmpty()) {
                info { "No local subscribers for topic: ${event.topic}" }
                return
            }

            info { "Forwarding event ${event.id} to ${sessions.size} session(s) for topic: ${event.topic}" }

            // Send to all subscribed sessions
            sessions.forEach { session ->
                try {
                    // Closed sessions are dropped from the registry when an event reaches them,
                    // and the other sessions still get the payload.
                    if (session.isOpen) {
                        session.sendAsync(event.payload)
                    } else {
                        // Clean up stale session
                        sessionRegistry.unregister(session.id)
                    }
                } catch (e: Exception) {
                    severe(e) { "Failed to send event to session: ${session.id}" }
                }
            }
        } catch (e: Exception) {
            severe(e) { "Error handling Redis event: ${event.id}" }
        }
    }

    private fun extractQueryParams(session: WebSocketSession): Map<String, String> {
        val queryParams = mutableMapOf<String, String>()

        // Use the first value of each of the query string's parameters
        session.requestParameters.forEach { (key, values) ->
            values.firstOrNull()?.let { queryParams[key] = it }
        }

        return queryParams
    }

    private fun extractPathParams(session: WebSocketSession): Map<String, String> {
        val pathParams = mutableMapOf<String, String>()

        // Use WebSocketSession's uriVariables, the path template's variables
        session.uriVariables.forEach { (key, value) ->
            pathParams[key] = value.toString()
        }

        return pathParams
    }

    private fun sendError(session: WebSocketSession, errorMessage: String) {
        try {
            val error = objectMapper.writeValueAsString(
                mapOf(
                    "type" to "error",
                    "message" to errorMessage,
                    "timestamp" to System.currentTimeMillis()
                )
            )
            // Blocks until the frame is sent. A failure here is only logged, so an error reply can
            // never throw out of onMessage.
            session.sendSync(error)
        } catch (e: Exception) {
            severe(e) { "Failed to send error message to ${session.id}" }
        }
    }

    private fun isRedisConnected(): Boolean {
        return try {
            // Any exception from the ping counts as not connected.
            redissonClient.getRedisNodes(RedisNodes.CLUSTER).pingAll()
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun getEventsTopic(): RTopic {
        val topicKey = buildEventsTopicKey()
        // Configure topic with proper codec for WebSocketEvent deserialization
        val codec = TypedJsonJacksonCodec(
            WebSocketEvent::class.java,
            objectMapper
        )
        return redissonClient.getTopic(topicKey, codec)
    }

    private fun buildEventsTopicKey(): String {
        // Instances sharing a prefix share one topic. Example: prefix "app" gives "app:ws:events",
        // and an empty prefix gives "ws:events".
        return if (config.namespacePrefix.isNotEmpty()) {
            "${config.namespacePrefix}:ws:events"
        } else {
            "ws:events"
        }
    }
}
