package io.ralraro.mcp.server.model

/**
 * Security scheme that sends a named key at one request location.
 */
data class ApiKeySecurityScheme(
    val name: String,
    val location: SecurityLocation,
    val description: String? = null
) : ApiSecurityScheme()
