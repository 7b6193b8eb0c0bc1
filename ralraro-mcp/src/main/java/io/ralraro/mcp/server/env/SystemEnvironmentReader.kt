/*
 * Answers resolve from process environment variables and lookup from JVM system properties.
 */
package io.ralraro.mcp.server.env

class SystemEnvironmentReader : Resolver {
    override fun resolve(key: String): String? {
        return System.getenv(key)
    }

    override fun lookup(key: String): String? {
        return System.getProperty(key)
    }
}
