/*
 * One HTTP operation with URL, method, id, summary, parameters and security schemes.
 */
package io.ralraro.mcp.server.model

import kotlinx.serialization.json.JsonObject

data class Endpoint(
    val url: String,
    val method: String,
    val operationId: String,
    val summary: String,
    val queryParams: List<ApiParameter> = emptyList(),
    val pathParams: List<ApiParameter> = emptyList(),
    val requestSchemaJson: JsonObject? = null,
    val headers: List<ApiParameter>,
    val securitySchemes: List<ApiSecurityScheme> = emptyList()
)
