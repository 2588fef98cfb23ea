/*
 * Shared fixtures for the core tests: a lazily created Redisson client for the cluster at
 * redisAddress, a Jackson mapper, and builders for configs, servers, session mocks and processor
 * mocks. It also offers a polling wait for asynchronous effects. A test that needs its own client,
 * for example one it shuts down, calls newRedisson instead of using the shared client.
 */
package com.altatix.websocketevent.core

import com.altatix.websocketevent.api.ProcessorResult
import com.altatix.websocketevent.api.WebSocketEventProcessor
import com.altatix.websocketevent.api.WebSocketServer
import com.altatix.websocketevent.api.WebSocketSessionRegistry
import com.altatix.websocketevent.api.config.DefaultWebSocketEventConfig
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.micronaut.core.convert.value.ConvertibleMultiValues
import io.micronaut.core.convert.value.ConvertibleValues
import io.micronaut.websocket.WebSocketSession
import io.mockk.coEvery
import io.mockk.every
import io.mockk.mockk
import org.redisson.Redisson
import org.redisson.api.RedissonClient
import org.redisson.config.Config

/** The one-node Redis Cluster that redis-node.sh starts. */
val redisAddress: String = System.getenv("REDIS_ADDRESS") ?: "redis://127.0.0.1:7000"

val objectMapper = jacksonObjectMapper()

/**
 * Connects only when a test first touches it, and the same client is then reused by every test in
 * the JVM.
 */
val redisson: RedissonClient by lazy { newRedisson() }

fun newRedisson(): RedissonClient {
    val config = Config()
    // Cluster mode with one seed address.
    config.useClusterServers().addNodeAddress(redisAddress)
    return Redisson.create(config)
}

fun eventConfig(namespacePrefix: String, maxPayloadSize: Int = 1024) =
    DefaultWebSocketEventConfig(namespacePrefix, maxPayloadSize)

fun server(
    registry: WebSocketSessionRegistry,
    vararg processors: WebSocketEventProcessor,
    namespacePrefix: String = "test",
): WebSocketServer {
    // Processors are added in argument order, and the server tests rely on that order for the
    // chain.
    val builder = DefaultWebSocketServerFactory(redisson, registry, objectMapper, eventConfig(namespacePrefix)).create()
    processors.forEach { builder.addProcessor(it) }
    return builder.build()
}

fun session(
    id: String,
    query: Map<CharSequence, List<String>> = emptyMap(),
    path: Map<CharSequence, Any> = emptyMap(),
    open: Boolean = true,
): WebSocketSession = mockk(relaxed = true) {
    // this@mockk refers to the mock itself; a bare id would resolve to the function parameter.
    every { this@mockk.id } returns id
    every { requestParameters } returns ConvertibleMultiValues.of(query)
    every { uriVariables } returns ConvertibleValues.of(path)
    every { isOpen } returns open
}

/**
 * The defaults accept the connection and continue without handling messages, so the next processor
 * is always asked.
 */
fun processor(
    open: ProcessorResult<Boolean> = ProcessorResult.continueWith(true),
    message: ProcessorResult<Boolean> = ProcessorResult.continueWith(false),
): WebSocketEventProcessor = mockk {
    coEvery { onOpen(any(), any(), any()) } returns open
    coEvery { onMessage(any(), any(), any(), any()) } returns message
    coEvery { onClose(any(), any(), any(), any()) } returns ProcessorResult.continueWith(Unit)
    coEvery { onError(any(), any(), any(), any()) } returns ProcessorResult.continueWith(Unit)
}

/** Polls until the condition holds, failing after ten seconds. */
fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // check throws IllegalStateException, which fails the calling test.
        check(System.currentTimeMillis() < deadline) { "Condition not met in time" }
        // Polls every 20 ms.
        Thread.sleep(20)
    }
}
