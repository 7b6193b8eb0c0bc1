package io.ralraro.mcp.server.model

import kotlinx.serialization.json.JsonObject

/**
 * Pairs an endpoint with its spec id, JSON input schema and required property names.
 */
data class ApiOperation(
    val specId: String,
    val endpoint: Endpoint,
    val inputSchema: JsonObject,
    val requiredProperties: List<String>,
)
