/*
 * Collects processors through chained calls, then builds a WebSocketServer.
 */
package com.altatix.websocketevent.api

interface WebSocketServerBuilder {
    fun addProcessor(processor: WebSocketEventProcessor): WebSocketServerBuilder
    fun build(): WebSocketServer
}
