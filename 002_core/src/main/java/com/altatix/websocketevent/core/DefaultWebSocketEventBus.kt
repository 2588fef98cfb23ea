/*
 * Turns a topic and payload strings into WebSocketEvent records and publishes them on a single
 * Redis Pub/Sub channel through Redisson, serialized as typed JSON by the injected ObjectMapper.
 * Both emit paths run validateEmit first. Each event then gets a random UUID and the current epoch
 * millis, and is published on the channel returned by getEventsTopic. The channel name depends
 * only on the configured namespace prefix, so all event topics share one channel and the topic
 * travels inside the event itself. Failures while publishing are logged and rethrown as
 * EventBusUnavailableException.
 */
package com.altatix.websocketevent.core

import com.altatix.logging.Logging
import com.altatix.logging.debug
import com.altatix.logging.info
import com.altatix.logging.severe
import com.altatix.websocketevent.api.WebSocketEventBus
import com.altatix.websocketevent.api.config.WebSocketEventConfig
import com.altatix.websocketevent.api.exception.EventBusUnavailableException
import com.altatix.websocketevent.api.exception.InvalidTopicException
import com.altatix.websocketevent.api.exception.PayloadTooLargeException
import com.altatix.websocketevent.api.model.WebSocketEvent
import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.redisson.api.RTopic
import org.redisson.api.RedissonClient
import org.redisson.codec.TypedJsonJacksonCodec
import java.util.UUID

/**
 * Default implementation of [WebSocketEventBus].
 *
 * Publishes events to a Redis Pub/Sub topic.
 */
class DefaultWebSocketEventBus(
    private val redissonClient: RedissonClient,
    private val objectMapper: ObjectMapper,
    private val config: WebSocketEventConfig,
) : WebSocketEventBus, Logging {
    override suspend fun emit(
        topic: String,
        payload: String,
        metadata: Map<String, String>,
    ): WebSocketEvent =
        withContext(Dispatchers.IO) {
            // Runs outside the try block, so InvalidTopicException and PayloadTooLargeException
            // reach the caller unwrapped rather than as EventBusUnavailableException.
            validateEmit(topic, payload)
            val event =
                WebSocketEvent(
                    id = UUID.randomUUID().toString(),
                    topic = topic,
                    payload = payload,
                    metadata = metadata,
                    timestamp = System.currentTimeMillis(),
                )

            try {
                val redisTopic = getEventsTopic()
                // get() waits for Redis and yields the number of subscribers that received the
                // message, which is only logged.
                val recipients = redisTopic.publishAsync(event).get()
                debug { "Emitted event to topic: $topic, eventId: ${event.id}, recipients: $recipients" }
                event
            } catch (e: Exception) {
                severe(e) { "Failed to emit event to topic: $topic" }
                throw EventBusUnavailableException("Failed to emit event", e)
            }
        }

    override suspend fun emitBatch(
        topic: String,
        payloads: List<String>,
        metadata: Map<String, String>,
    ): List<WebSocketEvent> =
        withContext(Dispatchers.IO) {
            // An empty list fails with IllegalArgumentException from require.
            require(payloads.isNotEmpty()) { "Payloads list must not be empty" }
            // Every payload is checked before any event is built or published, so one invalid
            // payload means nothing in the batch is sent.
            payloads.forEach { payload -> validateEmit(topic, payload) }

            // All events in the batch share the same metadata map, but each gets its own id and
            // timestamp.
            val events =
                payloads.map { payload ->
                    WebSocketEvent(
                        id = UUID.randomUUID().toString(),
                        topic = topic,
                        payload = payload,
                        metadata = metadata,
                        timestamp = System.currentTimeMillis(),
                    )
                }

            try {
                val redisTopic = getEventsTopic()
                events.forEach { event ->
                    redisTopic.publishAsync(event)
                }
                info { "Emitted ${events.size} events to topic: $topic" }
                events
            } catch (e: Exception) {
                severe(e) { "Failed to emit batch to topic: $topic" }
                throw EventBusUnavailableException("Failed to emit batch", e)
            }
        }

    internal fun validateEmit(
        topic: String,
        payload: String,
    ) {
        if (topic.isBlank()) {
            throw InvalidTopicException("Topic must not be blank")
        }
        // Length is counted in UTF-16 chars: with maxPayloadSize 1000, a 1000-char payload passes
        // and a 1001-char payload throws.
        if (payload.length > config.maxPayloadSize) {
            throw PayloadTooLargeException("Payload size ${payload.length} exceeds maximum ${config.maxPayloadSize}")
        }
    }

    internal fun getEventsTopic(): RTopic {
        val key = buildEventsTopicKey()
        return redissonClient.getTopic(
            key,
            TypedJsonJacksonCodec(WebSocketEvent::class.java, objectMapper),
        )
    }

    /**
     * With prefix "app" the key is "app:ws:events"; with an empty prefix it is "ws:events".
     */
    private fun buildEventsTopicKey(): String {
        return if (config.namespacePrefix.isNotEmpty()) {
            "${config.namespacePrefix}:ws:events"
        } else {
            "ws:events"
        }
    }
}
