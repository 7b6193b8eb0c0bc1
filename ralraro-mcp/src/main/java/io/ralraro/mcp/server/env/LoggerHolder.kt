/*
 * Creates one file-level logger and hands that same instance to every getLogger caller.
 */
@file:JvmName("LoggerHolder")

package io.ralraro.mcp.server.env

import mu.KLogger
import mu.KotlinLogging

private val logger: KLogger = KotlinLogging.logger { }

fun getLogger(): KLogger {
    return logger
}
