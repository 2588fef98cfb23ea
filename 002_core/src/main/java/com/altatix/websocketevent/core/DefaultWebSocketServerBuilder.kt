/*
 * Collects event processors through chained addProcessor calls. It then builds a
 * DefaultWebSocketServer from them plus the Redis client, session registry, ObjectMapper and
 * config it was constructed with.
 */
package com.altatix.websocketevent.core

import com.altatix.websocketevent.api.WebSocketEventProcessor
import com.altatix.websocketevent.api.WebSocketServer
import com.altatix.websocketevent.api.WebSocketServerBuilder
import com.altatix.websocketevent.api.WebSocketSessionRegistry
import com.altatix.websocketevent.api.config.WebSocketEventConfig
import com.fasterxml.jackson.databind.ObjectMapper
import org.redisson.api.RedissonClient

class DefaultWebSocketServerBuilder(
    private val redissonClient: RedissonClient,
    private val sessionRegistry: WebSocketSessionRegistry,
    private val objectMapper: ObjectMapper,
    private val config: WebSocketEventConfig,
) : WebSocketServerBuilder {
    /**
     * Keeps processors in insertion order, duplicates included.
     */
    private val processors = mutableListOf<WebSocketEventProcessor>()

    override fun addProcessor(processor: WebSocketEventProcessor): WebSocketServerBuilder {
        processors.add(processor)
        return this
    }

    override fun build(): WebSocketServer {
        // toList gives the server a snapshot, so processors added after build never reach a server
        // already built, and each later build call gets all processors added so far.
        return DefaultWebSocketServer(
            redissonClient = redissonClient,
            sessionRegistry = sessionRegistry,
            objectMapper = objectMapper,
            config = config,
            processors = processors.toList(),
        )
    }
}
