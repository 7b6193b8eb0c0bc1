package io.ralraro.mcp.server.model

/**
 * One parameter with schema text and optional example; required defaults to false.
 */
data class Parameter2(
    val name: String,
    val example: String? = null,
    val description: String,
    val schema: String,
    val required: Boolean = false
)
