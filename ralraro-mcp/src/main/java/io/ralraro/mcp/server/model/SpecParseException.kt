package io.ralraro.mcp.server.model

/**
 * Plain exception type that carries only a message string.
 */
class SpecParseException(message: String) : Exception(message)
