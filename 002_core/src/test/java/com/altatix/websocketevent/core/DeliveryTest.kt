/*
 * Runs three servers against the shared Redis cluster, two with the prefix delivery and one with
 * elsewhere, and checks fan-out. An event must reach every open, subscribed session on every
 * started server with the same prefix, and no other session. A closed session is removed from the
 * registry when an event arrives for it, and a stopped server stops delivering.
 */
package com.altatix.websocketevent.core

import io.micronaut.websocket.WebSocketSession
import io.mockk.verify
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DeliveryTest {
    /** One app instance: a started server and its registry. */
    private class Instance(val prefix: String) {
        val registry = DefaultWebSocketSessionRegistry()
        val server = server(registry, processor(), namespacePrefix = prefix)

        suspend fun open(session: WebSocketSession, subscribe: Boolean = true) {
            server.onOpen(session)
            if (subscribe) registry.subscribe(session.id, "news")
        }

        /**
         * Each call builds a fresh bus that shares nothing with the servers except the prefix.
         */
        fun emit(payload: String) = runBlocking {
            DefaultWebSocketEventBus(redisson, objectMapper, eventConfig(prefix)).emit("news", payload)
        }
    }

    @Test
    fun `an event reaches the open subscribed sessions of every running server with its prefix`() = runBlocking {
        val delivery = Instance("delivery")
        val instance = Instance("delivery")
        val elsewhere = Instance("elsewhere")
        for (it in listOf(delivery, instance, elsewhere)) it.server.start()
        val subscribed = session("subscribed")
        val other = session("other")
        val closed = session("closed", open = false)
        val instanceSession = session("instance")
        val elsewhereSession = session("elsewhere")
        delivery.open(subscribed)
        delivery.open(other, subscribe = false)
        delivery.open(closed)
        instance.open(instanceSession)
        elsewhere.open(elsewhereSession)
        // start() subscribes asynchronously
        await {
            // The Redis topic is the prefix followed by :ws:events, and each started server adds
            // one listener: two on delivery and one on elsewhere.
            redisson.getTopic("delivery:ws:events").countListeners() == 2 &&
                redisson.getTopic("elsewhere:ws:events").countListeners() == 1
        }

        delivery.emit("hello")
        verify(timeout = 10_000) { subscribed.sendAsync("hello") }
        verify(timeout = 10_000) { instanceSession.sendAsync("hello") }
        // A session whose isOpen is false is dropped from its registry rather than sent to.
        await { delivery.registry.getSession("closed") == null }
        elsewhere.emit("hi")
        verify(timeout = 10_000) { elsewhereSession.sendAsync("hi") }
        // The prefix isolates the servers: elsewhere never receives delivery's event.
        verify(exactly = 0) { elsewhereSession.sendAsync("hello") }
        verify(exactly = 0) { other.sendAsync(any<String>()) }
        verify(exactly = 0) { closed.sendAsync(any<String>()) }

        delivery.server.stop()
        delivery.emit("after")
        verify(timeout = 10_000) { instanceSession.sendAsync("after") }
        // After stop, the first delivery server's listener is gone, so only the second delivery
        // instance receives the event.
        verify(exactly = 0) { subscribed.sendAsync("after") }
        instance.server.stop()
        elsewhere.server.stop()
    }
}
