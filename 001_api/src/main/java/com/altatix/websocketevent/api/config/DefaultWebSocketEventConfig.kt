/*
 * Immutable data class that holds the prefix and payload-size values the config interface
 * requires.
 */
package com.altatix.websocketevent.api.config

data class DefaultWebSocketEventConfig(
    override val namespacePrefix: String,
    override val maxPayloadSize: Int,
) : WebSocketEventConfig
