package io.ralraro.mcp.server.model

/**
 * One parameter with its type name and optional example; required defaults to false.
 */
data class ApiParameter(
    val name: String,
    val example: String? = null,
    val description: String,
    val type: String,
    val required: Boolean = false
)
