/*
 * Contract for looking up string values by key, where either method may return null.
 */
package io.ralraro.mcp.server.env

interface Resolver {
    fun resolve(key: String): String?
    fun lookup(key: String): String?
}
