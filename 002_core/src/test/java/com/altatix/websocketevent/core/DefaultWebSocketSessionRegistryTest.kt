/*
 * Checks that the registry keeps its two indexes, topics per session and sessions per topic, in
 * step through subscribe, unsubscribe, unsubscribeAll and unregister, including for an id that was
 * never registered. It also checks that two sessions leaving the same topic concurrently never
 * erase each other's subscription.
 */
package com.altatix.websocketevent.core

import com.altatix.websocketevent.api.model.ConnectionContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.concurrent.atomic.AtomicInteger

class DefaultWebSocketSessionRegistryTest {
    private val registry = DefaultWebSocketSessionRegistry()

    /**
     * getSessionsByTopic returns only registered sessions, so ids without a session drop out here.
     */
    private fun subscriberIds(topic: String) = registry.getSessionsByTopic(topic).map { it.id }.toSet()

    @Test
    fun `both views of the subscriptions stay in step`() = runBlocking {
        for (id in listOf("a", "b")) registry.register(session(id), ConnectionContext(id, emptyMap(), emptyMap()))
        registry.subscribe("a", "news")
        registry.subscribe("a", "sport")
        registry.subscribe("b", "news")
        // ghost has no session, yet its subscription is recorded. It counts in
        // getTopicSubscriberCount but is not returned by getSessionsByTopic.
        registry.subscribe("ghost", "news")
        assertEquals(setOf("news", "sport"), registry.getTopicsBySession("a"))
        assertEquals(setOf("a", "b"), subscriberIds("news"))

        registry.unsubscribe("a", "news")
        assertEquals(setOf("sport"), registry.getTopicsBySession("a"))
        assertEquals(setOf("b"), subscriberIds("news"))

        registry.unsubscribeAll("a")
        assertEquals(emptySet<String>(), registry.getTopicsBySession("a"))
        assertEquals(0, registry.getTopicSubscriberCount("sport"))

        registry.unregister("b")
        assertNull(registry.getSession("b"))
        assertEquals(emptySet<String>(), subscriberIds("news"))
        // The 1 left is ghost's subscription; unregistering b removed b's.
        assertEquals(1, registry.getTopicSubscriberCount("news"))
        registry.unsubscribe("ghost", "news")
        assertEquals(0, registry.getTopicSubscriberCount("news"))
        // Only a remains registered, because unsubscribeAll removes topics but not the session.
        assertEquals(1, registry.getConnectionCount())
    }

    @Test
    fun `a subscription stays while another session leaves the same topic at the same time`() = runBlocking {
        for (id in listOf("a", "b")) registry.register(session(id), ConnectionContext(id, emptyMap(), emptyMap()))
        val lost = AtomicInteger()
        // Two coroutines race on one topic: a leaves with unsubscribe and b with unsubscribeAll. A
        // session must see itself right after subscribing, so any miss means the other side's
        // removal wiped its entry.
        listOf("a", "b").map { id ->
            launch(Dispatchers.Default) {
                // Many rounds widen the window in which the two removals can overlap.
                repeat(20_000) {
                    registry.subscribe(id, "news")
                    if (id !in subscriberIds("news")) lost.incrementAndGet()
                    if (id == "a") registry.unsubscribe(id, "news") else registry.unsubscribeAll(id)
                }
            }
        }.joinAll()
        assertEquals(0, lost.get())
    }
}
