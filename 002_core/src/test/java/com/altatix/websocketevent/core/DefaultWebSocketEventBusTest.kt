/*
 * Checks the event bus against a live Redis cluster: the validation on emit and emitBatch,
 * all-or-nothing batch publishing, and the exception raised once the Redis client has been shut
 * down. Each test uses the shared client and mapper from TestSupport. The payload limit is eight
 * characters, so the boundary falls between eight and nine.
 */
package com.altatix.websocketevent.core

import com.altatix.websocketevent.api.exception.EventBusUnavailableException
import com.altatix.websocketevent.api.exception.InvalidTopicException
import com.altatix.websocketevent.api.exception.PayloadTooLargeException
import com.altatix.websocketevent.api.model.WebSocketEvent
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CopyOnWriteArrayList

class DefaultWebSocketEventBusTest {
    private val bus = DefaultWebSocketEventBus(redisson, objectMapper, eventConfig("bus", maxPayloadSize = 8))

    @Test
    fun `emit rejects a blank topic and a payload over the maximum`() {
        assertThrows<InvalidTopicException> { runBlocking { bus.emit(" ", "x") } }
        // Exactly the maximum is accepted, so the limit is inclusive: 8 characters pass and 9
        // throw.
        assertEquals("x".repeat(8), runBlocking { bus.emit("news", "x".repeat(8)) }.payload)
        assertThrows<PayloadTooLargeException> { runBlocking { bus.emit("news", "x".repeat(9)) } }
    }

    @Test
    fun `a batch that is empty or holds one oversized payload publishes nothing`() {
        val received = CopyOnWriteArrayList<String>()
        // The listener sees everything the bus publishes on its Redis topic, whatever the event's
        // own topic.
        bus.getEventsTopic().addListener(WebSocketEvent::class.java) { _, event -> received.add(event.payload) }

        assertThrows<IllegalArgumentException> { runBlocking { bus.emitBatch("news", emptyList()) } }
        assertThrows<PayloadTooLargeException> { runBlocking { bus.emitBatch("news", listOf("ok", "x".repeat(9))) } }
        runBlocking { bus.emitBatch("news", listOf("last")) }

        await { received.isNotEmpty() }
        // Only the third batch may arrive. Had the rejected batch published its valid "ok" before
        // failing, the list would begin with it.
        assertEquals(listOf("last"), received)
    }

    @Test
    fun `a client that has been shut down makes the bus unavailable`() {
        val client = newRedisson()
        client.shutdown()
        val bus = DefaultWebSocketEventBus(client, objectMapper, eventConfig("bus"))

        assertThrows<EventBusUnavailableException> { runBlocking { bus.emit("news", "x") } }
    }
}
