/*
 * Read-only contract that exposes a namespace prefix string and a maximum payload size as an
 * integer.
 */
package com.altatix.websocketevent.api.config

interface WebSocketEventConfig {
    val namespacePrefix: String
    val maxPayloadSize: Int
}
