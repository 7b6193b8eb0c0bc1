/*
 * Routes java.util.logging into SLF4J: it resets JUL, clears any root handlers, then installs the
 * bridge handler.
 */
package io.ralraro.mcp.server

import org.slf4j.bridge.SLF4JBridgeHandler
import java.util.logging.LogManager

object JULForwarder {
    fun forward() {
        LogManager.getLogManager().reset()
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }
}
