/*
 * Hands out a WebSocketServerBuilder as the starting point for configuring a server.
 */
package com.altatix.websocketevent.api

interface WebSocketServerFactory {
    fun create(): WebSocketServerBuilder
}
