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
    val queryParams: List<Parameter2> = emptyList(),
    val pathParams: List<Parameter2> = emptyList(),
    val requestSchemaJson: JsonObject? = null,
    val headers: List<Parameter2>,
    val securitySchemes: List<SecurityScheme2> = emptyList()
)
