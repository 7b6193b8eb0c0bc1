/*
 * Prints the failing thread's name and the exception message to standard output, then the stack
 * trace to standard error.
 */
package io.ralraro.mcp.server.env

class UncaughtExceptionLogger : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        val message = "\uD83D\uDCA5 Uncaught exception in thread '${t.name}': ${e.message}"
        println(message)
        e.printStackTrace()
    }
}
