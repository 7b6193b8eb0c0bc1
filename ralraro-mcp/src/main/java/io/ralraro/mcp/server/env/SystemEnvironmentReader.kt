/*
 * Answers resolve from process environment variables and lookup from JVM system properties.
 */
package io.ralraro.mcp.server.env

class SystemEnvironmentReader : Resolver {
    override fun resolve(name: String): String? {
        return System.getenv(name)
    }

    override fun lookup(name: String): String? {
        return System.getProperty(name)
    }
}
