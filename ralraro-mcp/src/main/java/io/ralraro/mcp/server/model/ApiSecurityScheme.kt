package io.ralraro.mcp.server.model

/**
 * Sealed base for security schemes, so a when over subclasses is exhaustive.
 */
sealed class ApiSecurityScheme
