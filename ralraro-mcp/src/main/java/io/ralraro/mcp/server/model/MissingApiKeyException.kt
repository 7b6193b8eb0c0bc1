package io.ralraro.mcp.server.model

/**
 * Thrown when an API key that a spec requires is not configured; carries only a message string.
 */
class MissingApiKeyException(message: String) : Exception(message)
