/*
 * Serves GET /stats with the server's current statistics, blocking the request thread on the
 * suspend call.
 */
package com.altatix.websocketevent.example

import com.altatix.websocketevent.api.WebSocketServer
import com.altatix.websocketevent.api.WebSocketServerStats
import io.micronaut.http.annotation.Controller
import io.micronaut.http.annotation.Get
import kotlinx.coroutines.runBlocking

@Controller("/stats")
class StatsController(private val server: WebSocketServer) {
    @Get
    fun stats(): WebSocketServerStats = runBlocking { server.getStats() }
}
