/*
 * Redirects java.util.logging records into SLF4J.
 */
package io.ralraro.graphql

import java.util.logging.LogManager

import org.slf4j.bridge.SLF4JBridgeHandler

object JULForwarder {
    fun forward() {
        LogManager.getLogManager().reset()

        // Clearing root handlers before installing avoids duplicate output.
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }
}
