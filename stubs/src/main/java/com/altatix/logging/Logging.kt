/*
 * Stand-in for the com.altatix.logging facade, which is not part of this project and can't be had:
 * only the members that 002_core calls, handing on to SLF4J. severe logs at SLF4J's error level.
 */
package com.altatix.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implemented by a class to log under its own name.
 */
interface Logging

private fun Logging.logger(): Logger = LoggerFactory.getLogger(javaClass)

fun Logging.debug(message: () -> String) {
    val logger = logger()
    if (logger.isDebugEnabled) logger.debug(message())
}

fun Logging.info(message: () -> String) {
    val logger = logger()
    if (logger.isInfoEnabled) logger.info(message())
}

fun Logging.warn(e: Throwable? = null, message: () -> String) {
    val logger = logger()
    if (logger.isWarnEnabled) logger.warn(message(), e)
}

fun Logging.severe(e: Throwable, message: () -> String) {
    val logger = logger()
    if (logger.isErrorEnabled) logger.error(message(), e)
}
