/*
 * Exercises the server built by the factory against mocked sessions and processors. It covers
 * acceptance and rejection, where the message chain stops, error replies, close and error
 * handling, and stats. All tests share one in-memory registry, so they check registration by
 * reading that registry directly. By default the processor helper accepts every connection and
 * handles no message, so a chain of default processors runs to its end.
 */
package com.altatix.websocketevent.core

import com.altatix.websocketevent.api.ProcessorResult
import com.altatix.websocketevent.api.WebSocketEventProcessor
import com.altatix.websocketevent.api.WebSocketServerStats
import com.altatix.websocketevent.api.model.ConnectionContext
import com.altatix.websocketevent.api.model.WebSocketMessage
import io.micronaut.websocket.CloseReason
import io.mockk.coEvery
import io.mockk.coVerify
import io.mockk.every
import io.mockk.mockk
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DefaultWebSocketServerTest {
    private val registry = DefaultWebSocketSessionRegistry()
    /**
     * This is the context the server should derive from the session. Multi-valued query parameters
     * keep their first value, so ann and bob become ann.
     */
    private val context = ConnectionContext("s1", mapOf("user" to "ann"), mapOf("room" to "lobby"))

    @Test
    fun `an accepted session is registered with its query and path parameters`() = runBlocking {
        val processor = processor()
        val session = session("s1", mapOf("user" to listOf("ann", "bob")), mapOf("room" to "lobby"))

        val opened = server(registry, processor).onOpen(session)!!

        assertEquals(context.queryParams, opened.queryParams)
        assertEquals(context.pathParams, opened.pathParams)
        coVerify { processor.onOpen("s1", context.queryParams, context.pathParams) }
        assertEquals(opened, registry.getContext("s1"))
        // Registration also subscribes the session to its own topic, named session: followed by
        // its id.
        assertEquals(setOf("session:s1"), registry.getTopicsBySession("s1"))
    }

    @Test
    fun `a connection is rejected by the chain, by no processor or by a failure`() = runBlocking {
        val next = processor()
        // A processor that continues with false rejects at once, and the next processor must not
        // be asked.
        assertRejected(processor(open = ProcessorResult.continueWith(false)), next)
        coVerify(exactly = 0) { next.onOpen(any(), any(), any()) }
        // A later processor can still refuse by stopping with false after the first one accepted.
        assertRejected(processor(), processor(open = ProcessorResult.stop(false)))
        // With no processors at all, nothing accepts, so the connection is refused.
        assertRejected()
        // An exception thrown from onOpen becomes a rejection and does not propagate out of the
        // server.
        assertRejected(mockk { coEvery { onOpen(any(), any(), any()) } throws IllegalStateException("boom") })
    }

    private suspend fun assertRejected(vararg processors: WebSocketEventProcessor) {
        // Rejection means onOpen returns null and the session never enters the registry.
        assertNull(server(registry, *processors).onOpen(session("s1")))
        assertNull(registry.getSession("s1"))
    }

    @Test
    fun `the message chain stops at the first processor that handles it or stops the chain`() = runBlocking {
        val message = WebSocketMessage(action = "publish", topic = "news")
        val json = """{"action":"publish","topic":"news"}"""
        val first = processor()
        val handler = processor(message = ProcessorResult.continueWith(true))
        val stopper = processor(message = ProcessorResult.stop(false))
        val skipped = processor()

        // first continues without handling the message, and handler returns true, which ends the
        // chain before skipped. In the second run stopper ends the chain with stop, even though
        // its value is false.
        server(registry, first, handler, skipped).onMessage(session("s1"), json, context)
        server(registry, stopper, skipped).onMessage(session("s1"), json, context)

        coVerify { first.onMessage("s1", message, context.queryParams, context.pathParams) }
        coVerify { handler.onMessage("s1", message, context.queryParams, context.pathParams) }
        coVerify { stopper.onMessage("s1", message, context.queryParams, context.pathParams) }
        coVerify(exactly = 0) { skipped.onMessage(any(), any(), any(), any()) }
    }

    @Test
    fun `invalid JSON and a failing processor are answered with one error reply each`() = runBlocking {
        val replies = mutableListOf<String>()
        val session = session("s1")
        // Records, in order, every text the server sends back through sendSync.
        every { session.sendSync(capture(replies)) } answers { firstArg() }
        val failing = mockk<WebSocketEventProcessor> {
            coEvery { onMessage(any(), any(), any(), any()) } throws IllegalStateException("boom")
        }
        val server = server(registry, failing)

        server.onMessage(session, "not json", context)
        // Unparseable text yields exactly one reply.
        assertEquals(1, replies.size)
        // Valid JSON reaches the failing processor. Its exception becomes the second error reply
        // and does not escape onMessage.
        server.onMessage(session, """{"action":"publish"}""", context)

        val errors = replies.map { objectMapper.readTree(it) }
        assertEquals(listOf("error", "error"), errors.map { it["type"].asText() })
        assertEquals(listOf("Invalid message format", "Error processing message"), errors.map { it["message"].asText() })
    }

    @Test
    fun `onClose runs the chain and unregisters, onError without a context gives empty maps`() = runBlocking {
        val processor = processor()
        val server = server(registry, processor)
        val session = session("s1", mapOf("user" to listOf("ann")), mapOf("room" to "lobby"))
        val opened = server.onOpen(session)!!
        val error = IllegalStateException("boom")

        server.onClose(session, opened, CloseReason.GOING_AWAY)
        server.onError(session, null, error)

        coVerify { processor.onClose("s1", context.queryParams, context.pathParams, CloseReason.GOING_AWAY) }
        assertNull(registry.getSession("s1"))
        // Unregistering also drops the session's own session:s1 subscription.
        assertEquals(emptyList<Any>(), registry.getSessionsByTopic("session:s1"))
        // With a null context the processor still runs, and it gets empty maps for both parameter
        // sets.
        coVerify { processor.onError("s1", emptyMap(), emptyMap(), error) }
    }

    @Test
    fun `stats count connections, distinct topics and subscriptions against the cluster`() = runBlocking {
        val server = server(registry, processor())
        server.onOpen(session("a"))
        server.onOpen(session("b"))
        registry.subscribe("a", "news")
        registry.subscribe("b", "news")

        // There are 2 connections and 3 distinct topics (session:a, session:b and news). There are
        // 4 subscriptions: two own topics plus two on news. The final true is asserted while the
        // Redis cluster is up.
        assertEquals(WebSocketServerStats(2, 3, 4, true), server.getStats())
    }
}
