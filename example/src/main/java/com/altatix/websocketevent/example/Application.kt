/*
 * Starts the Micronaut example application, passing the command-line arguments through.
 */
package com.altatix.websocketevent.example

import io.micronaut.runtime.Micronaut

fun main(args: Array<String>) {
    Micronaut.run(*args)
}
