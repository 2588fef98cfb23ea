/*
 * Hands out server builders that all share the one Redis client, session registry, ObjectMapper
 * and config passed to this factory.
 */
package com.altatix.websocketevent.core

import com.altatix.websocketevent.api.WebSocketServerBuilder
import com.altatix.websocketevent.api.WebSocketServerFactory
import com.altatix.websocketevent.api.WebSocketSessionRegistry
import com.altatix.websocketevent.api.config.WebSocketEventConfig
import com.fasterxml.jackson.databind.ObjectMapper
import org.redisson.api.RedissonClient

class DefaultWebSocketServerFactory(
    private val redissonClient: RedissonClient,
    private val sessionRegistry: WebSocketSessionRegistry,
    private val objectMapper: ObjectMapper,
    private val config: WebSocketEventConfig,
) : WebSocketServerFactory {
    override fun create(): WebSocketServerBuilder {
        // Each call returns a new builder with an empty processor list, so processors added to one
        // builder never appear in another.
        return DefaultWebSocketServerBuilder(
            redissonClient = redissonClient,
            sessionRegistry = sessionRegistry,
            objectMapper = objectMapper,
            config = config,
        )
    }
}
