/*
 * Where a security credential is placed in a request.
 */
package io.ralraro.mcp.server.model

enum class SecurityLocation {
    HEADER, QUERY, COOKIE
}
