/*
 * Builds the example's beans: a Redisson cluster client from redis.address, one in-memory session
 * registry, the event config from the websocket-event settings, the event bus, and the server. The
 * server and its RoomProcessor get the same registry singleton, so subscriptions made through
 * messages are the ones the server delivers to. The client is shut down when its bean is
 * destroyed.
 */
package com.altatix.websocketevent.example

import com.altatix.websocketevent.api.WebSocketEventBus
import com.altatix.websocketevent.api.WebSocketServer
import com.altatix.websocketevent.api.WebSocketSessionRegistry
import com.altatix.websocketevent.api.config.DefaultWebSocketEventConfig
import com.altatix.websocketevent.api.config.WebSocketEventConfig
import com.altatix.websocketevent.core.DefaultWebSocketEventBus
import com.altatix.websocketevent.core.DefaultWebSocketServerFactory
import com.altatix.websocketevent.core.DefaultWebSocketSessionRegistry
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.micronaut.context.annotation.Bean
import io.micronaut.context.annotation.Context
import io.micronaut.context.annotation.Factory
import io.micronaut.context.annotation.Value
import jakarta.inject.Singleton
import kotlinx.coroutines.runBlocking
import org.redisson.Redisson
import org.redisson.api.RedissonClient
import org.redisson.config.Config

/**
 * Creates the library's objects from the settings in application.yml, as a caller does.
 */
@Factory
class WebSocketEventFactory {
    /**
     * One mapper shared by the bus and the server.
     */
    private val objectMapper = jacksonObjectMapper()

    /**
     * preDestroy calls shutdown on the client when the bean is destroyed, closing its Redis
     * connections.
     */
    @Singleton
    @Bean(preDestroy = "shutdown")
    fun redissonClient(@Value("\${redis.address}") address: String): RedissonClient {
        val config = Config()
        config.useClusterServers().addNodeAddress(address)
        return Redisson.create(config)
    }

    @Singleton
    fun sessionRegistry(): WebSocketSessionRegistry = DefaultWebSocketSessionRegistry()

    @Singleton
    fun eventConfig(
        @Value("\${websocket-event.namespace-prefix}") namespacePrefix: String,
        @Value("\${websocket-event.max-payload-size}") maxPayloadSize: Int,
    ): WebSocketEventConfig = DefaultWebSocketEventConfig(namespacePrefix, maxPayloadSize)

    @Singleton
    fun eventBus(redissonClient: RedissonClient, config: WebSocketEventConfig): WebSocketEventBus =
        DefaultWebSocketEventBus(redissonClient, objectMapper, config)

    /**
     * Created and started at startup, so the Redis subscription is up before the first client.
     */
    @Context
    fun server(
        redissonClient: RedissonClient,
        sessionRegistry: WebSocketSessionRegistry,
        config: WebSocketEventConfig,
        eventBus: WebSocketEventBus,
    ): WebSocketServer {
        // create returns a builder, and addProcessor returns that builder so calls can be chained
        // up to build.
        val server = DefaultWebSocketServerFactory(redissonClient, sessionRegistry, objectMapper, config)
            .create()
            .addProcessor(RoomProcessor(sessionRegistry, eventBus))
            .build()
        // The server is started before it is returned, so every injection point gets a started
        // server.
        runBlocking { server.start() }
        return server
    }
}
