/*
 * Reads an OpenAPI document with the shared swagger parser and flattens every path and HTTP method
 * into an Endpoint. Along the way it resolves `$ref` parameters and request bodies against
 * components, converts the first request-body schema into a JSON-Schema-like JsonObject, and
 * collects API-key security schemes. When an operationId or summary is missing, one is derived
 * from the method and the singularized path segments. toTools then maps each Endpoint to an
 * ApiOperation. Its input schema groups path params, request body, query params and headers under
 * separate keys, and each non-empty group is listed as required. Instances are built through
 * loadSpec.
 */
package io.ralraro.mcp.server.model

import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem.HttpMethod
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.security.SecurityScheme
import io.swagger.v3.parser.OpenAPIV3Parser
import java.nio.file.Paths
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Holds the source file name and the endpoints in the order the parser yields paths and, within
 * each path, methods.
 */
class OpenApiSpec(
    val fileName: String,
    val endpoints: List<Endpoint>
) {

    companion object {
        /**
         * One parser instance is reused by every loadSpec call.
         */
        private val parser = OpenAPIV3Parser()

        fun loadSpec(filePath: String): OpenApiSpec {
            val openAPI = parser.read(filePath) ?: throw IllegalArgumentException("Cannot read OpenAPI spec: $filePath")
            val fileName = Paths.get(filePath).fileName.toString()
            // Keyed by component name, so convertSchema can resolve a ref such as
            // "#/components/schemas/Pet" by its last segment "Pet".
            val schemaMap = openAPI.components?.schemas ?: emptyMap()
            val componentSecuritySchemes: Map<String, SecurityScheme> = openAPI.components?.securitySchemes ?: emptyMap()
            val endpoints = mutableListOf<Endpoint>()

            openAPI.paths.forEach { (path, pathItem) ->
                val operations = pathItem.readOperationsMap()
                operations.forEach { (pathMethod, operation) ->
                    val queryParams = extractParams(operation, "query", openAPI.components)
                    val pathParams = extractParams(operation, "path", openAPI.components)
                    val headers = extractParams(operation, "header", openAPI.components)
                    val requestBody = resolveRequestBody(operation, openAPI.components)
                    // Only the first media type's schema is used, so if a body declares both JSON
                    // and XML content, only whichever comes first in the content map is converted.
                    val requestSchema = requestBody?.content?.values?.firstOrNull()?.schema
                    // Each call starts convertSchema with a fresh visited list and cache, so cycle
                    // detection and caching never span two endpoints.
                    val requestSchemaJson = requestSchema?.let {
                        convertSchema(
                            it,
                            schemaMap
                        )
                    }
                    val securitySchemes =
                        extractSecuritySchemes(operation, openAPI, componentSecuritySchemes)

                    // For example, GET /users/{id} with no operationId becomes "getUser".
                    val operationId = operation.operationId ?: operationIdFor(pathMethod, path)
                    // Falls back to the description, then to a generated line such as "GET
                    // /users/{id}: Get user".
                    val summary = operation.summary ?: operation.description ?: buildSummary(pathMethod, path)

                    endpoints.add(
                        Endpoint(
                            url = path,
                            method = pathMethod.name,
                            summary = summary,
                            operationId = operationId,
                            queryParams = queryParams,
                            pathParams = pathParams,
                            headers = headers,
                            requestSchemaJson = requestSchemaJson,
                            securitySchemes = securitySchemes
                        )
                    )
                }
            }

            return OpenApiSpec(fileName, endpoints)
        }

        /**
         * Inline bodies are returned unchanged, while a ref is looked up by its last path segment.
         * An unresolvable ref yields null, which leaves the endpoint without a request schema.
         */
        private fun resolveRequestBody(operation: Operation, components: Components?): RequestBody? {
            val requestBody = operation.requestBody ?: return null
            val requestBodyRef = requestBody.`$ref` ?: return requestBody

            return components?.requestBodies
                ?.get(requestBodyRef.substringAfterLast("/"))
        }

        /**
         * Referenced parameters are looked up by their last segment, and those that cannot be
         * found are dropped by mapNotNull. A null parameter list on the operation gives null, not
         * an empty list.
         */
        private fun resolveParameters(operation: Operation, components: Components?): List<Parameter>? {
            return operation.parameters?.mapNotNull { parameter ->
                val parameterRef = parameter?.`$ref` ?: return@mapNotNull parameter
                components?.parameters?.get(parameterRef.substringAfterLast("/"))
            }
        }

        private fun extractParams(
            operation: Operation,
            type: String,
            components: Components?
        ): List<ApiParameter> {
            // Matches the parameter's location string exactly, so only "query", "path" and
            // "header" are ever requested and cookie parameters are never collected.
            return resolveParameters(operation, components)?.filter { it.`in` == type }
                ?.map {
                    // The description falls back to the parameter name, and only the schema's type
                    // string is kept, not its full structure. The schema may sit in a content map
                    // instead, and one without a type, such as a bare $ref, counts as a string.
                    ApiParameter(
                        name = it.name,
                        example = it.example?.toString(),
                        description = it.description ?: it.name,
                        type = (it.schema ?: it.content?.values?.firstOrNull()?.schema)?.type ?: "string",
                        required = it.required
                    )
                } ?: emptyList()
        }

        /**
         * Recursively converts a schema. visited is a stack of ref names currently being expanded,
         * and schemaCache keeps finished ref conversions for reuse within the same top-level call.
         * For example, Pet → Owner → Pet pushes "Pet" and then "Owner", so the second "Pet" ref
         * returns a "Circular reference to Pet" placeholder instead of recursing forever.
         */
        private fun convertSchema(
            schema: Schema<*>,
            schemas: Map<String, Schema<*>>,
            visited: MutableList<String> = mutableListOf(),
            schemaCache: MutableMap<String, JsonObject> = mutableMapOf()
        ): JsonObject {
            // Handle reference
            if (schema.`$ref` != null) {
                val refName = schema.`$ref`.substringAfterLast("/")

                // A ref already on the stack means the schema graph loops back, so recursion stops
                // here.
                if (visited.contains(refName)) {
                    return buildJsonObject {
                        put("type", JsonPrimitive("object"))
                        put("description", JsonPrimitive("Circular reference to $refName"))
                    }
                }

                // Check cache first
                schemaCache[refName]?.let { return it }

                // Push the name before recursing and pop it afterwards; because calls are nested,
                // removeLastOrNull always removes the name pushed here.
                val referencedSchema = schemas[refName]
                return if (referencedSchema != null) {
                    visited.add(refName)
                    val result = convertSchema(referencedSchema, schemas, visited, schemaCache)
                    visited.removeLastOrNull()
                    // Cache the result
                    schemaCache[refName] = result
                    result
                } else {
                    // An unknown ref becomes a placeholder object and is not cached.
                    buildJsonObject {
                        put("type", JsonPrimitive("object"))
                        put("description", JsonPrimitive("Unresolved reference: $refName"))
                    }
                }
            }

            // Reached only for non-ref schemas, since a `$ref` schema returns above and any
            // sibling keywords are not copied.
            return buildJsonObject {
                // Base properties
                put("type", JsonPrimitive(schema.type ?: "object"))

                schema.description?.let { put("description", JsonPrimitive(it)) }
                // Strings, numbers and booleans keep their JSON type; anything else, such as a map
                // example, is written as its toString text.
                schema.example?.let { example ->
                    when (example) {
                        is String -> put("example", JsonPrimitive(example))
                        is Number -> put("example", JsonPrimitive(example))
                        is Boolean -> put("example", JsonPrimitive(example))
                        else -> put("example", JsonPrimitive(example.toString()))
                    }
                }
                schema.format?.let { put("format", JsonPrimitive(it)) }

                // Enum values
                schema.enum?.let { enumValues ->
                    putJsonArray("enum") {
                        // A null enum entry becomes JSON null rather than the text "null".
                        enumValues.forEach { value ->
                            when (value) {
                                is String -> add(JsonPrimitive(value))
                                is Number -> add(JsonPrimitive(value))
                                is Boolean -> add(JsonPrimitive(value))
                                null -> add(JsonNull)
                                else -> add(JsonPrimitive(value.toString()))
                            }
                        }
                    }
                }

                // Required properties for objects
                schema.required?.let { required ->
                    if (required.isNotEmpty()) {
                        // Written only when at least one property is required, so an empty list
                        // never appears.
                        putJsonArray("required") {
                            required.forEach { prop -> add(prop) }
                        }
                    }
                }

                // Handle object properties
                schema.properties?.let { properties ->
                    putJsonObject("properties") {
                        // Nested properties share the same visited stack and cache, so cycles
                        // through properties are detected.
                        properties.forEach { (key, value) ->
                            put(key, convertSchema(value, schemas, visited, schemaCache))
                        }
                    }
                }

                // Handle array type
                if (schema.type == "array" && schema is ArraySchema) {
                    // Items are emitted only when the type is "array" and the parser produced an
                    // ArraySchema.
                    schema.items?.let {
                        put("items", convertSchema(it, schemas, visited, schemaCache))
                    }
                }

                // Handle oneOf, anyOf, allOf
                schema.oneOf?.let { oneOf ->
                    putJsonArray("oneOf") {
                        // Each alternative is converted independently and kept as a list; composed
                        // schemas are not merged into one.
                        oneOf.forEach { subSchema ->
                            add(convertSchema(subSchema, schemas, visited, schemaCache))
                        }
                    }
                }

                schema.anyOf?.let { anyOf ->
                    putJsonArray("anyOf") {
                        // Converted the same way as oneOf, one entry per sub-schema.
                        anyOf.forEach { subSchema ->
                            add(convertSchema(subSchema, schemas, visited, schemaCache))
                        }
                    }
                }

                schema.allOf?.let { allOf ->
                    putJsonArray("allOf") {
                        // allOf members are listed as they are, not combined into a single object.
                        allOf.forEach { subSchema ->
                            add(convertSchema(subSchema, schemas, visited, schemaCache))
                        }
                    }
                }

                // Additional properties
                when (val additionalProps = schema.additionalProperties) {
                    is Boolean -> put("additionalProperties", JsonPrimitive(additionalProps))
                    is Schema<*> -> put(
                        "additionalProperties",
                        convertSchema(additionalProps, schemas, visited, schemaCache)
                    )
                }

                // Validation constraints
                schema.minimum?.let { put("minimum", JsonPrimitive(it)) }
                schema.maximum?.let { put("maximum", JsonPrimitive(it)) }
                // Each constraint is copied only when the source schema sets it.
                schema.minLength?.let { put("minLength", JsonPrimitive(it)) }
                schema.maxLength?.let { put("maxLength", JsonPrimitive(it)) }
                schema.minItems?.let { put("minItems", JsonPrimitive(it)) }
                schema.maxItems?.let { put("maxItems", JsonPrimitive(it)) }
                schema.pattern?.let { put("pattern", JsonPrimitive(it)) }

                // Default values
                schema.default?.let { default ->
                    when (default) {
                        is String -> put("default", JsonPrimitive(default))
                        is Number -> put("default", JsonPrimitive(default))
                        is Boolean -> put("default", JsonPrimitive(default))
                        else -> put("default", JsonPrimitive(default.toString()))
                    }
                }
            }
        }

        /**
         * For example, DELETE /orders/{orderId}/items gives "DELETE /orders/{orderId}/items:
         * Delete order item".
         */
        private fun buildSummary(method: HttpMethod, path: String): String {
            val (_, verb) = describeMethod(method)
            val resources = splitPathSegments(path)
            return "${method.name} $path: $verb ${resources.joinToString(" ")}"
        }

        /**
         * For example, POST /users gives "createUser", and PATCH /categories/{id} gives
         * "updatePartiallyCategory".
         */
        private fun operationIdFor(method: HttpMethod, path: String): String {
            val (prefix, _) = describeMethod(method)
            val resources = splitPathSegments(path)
            return prefix + resources.toPascalCase()
        }

        /**
         * Returns a pair of operationId prefix and summary verb. Methods not listed, such as HEAD,
         * give "head" to "Head".
         */
        fun describeMethod(method: HttpMethod): Pair<String, String> = when (method) {
            HttpMethod.GET -> "get" to "Get"
            HttpMethod.POST -> "create" to "Create"
            HttpMethod.PUT -> "update" to "Update"
            HttpMethod.PATCH -> "updatePartially" to "Partially update"
            HttpMethod.DELETE -> "delete" to "Delete"
            else -> {
                val lower = method.name.lowercase()
                val upper = lower.replaceFirstChar { c -> c.titlecase() }
                lower to upper
            }
        }

        /**
         * Suffix-based: "categories" becomes "category", any other trailing "s" is dropped
         * ("users" becomes "user"), and other words are unchanged.
         */
        private fun String.singularize(): String = when {
            this.endsWith("ies", ignoreCase = true) -> this.dropLast(3) + "y"
            this.endsWith("s", ignoreCase = true) -> this.dropLast(1)
            else -> this
        }

        private fun splitPathSegments(path: String): List<String> {
            // Empty segments and templated segments are dropped, so "/users/{id}/posts" yields
            // ["user", "post"].
            val tokens = path.split("/").filter { it.isNotBlank() && !it.startsWith("{") }
            return tokens.map { it.singularize() }
        }

        /**
         * Only the first character of each token is uppercased, so ["user", "post"] becomes
         * "UserPost".
         */
        private fun List<String>.toPascalCase(): String = this.joinToString(separator = "") { token ->
            token.replaceFirstChar { c -> c.uppercaseChar() }
        }

        /**
         * Operation-level security replaces the document-level list. An explicitly empty operation
         * list yields nothing rather than falling back. Scheme names from every requirement are
         * flattened into one list, and only API-key schemes with a header, query or cookie
         * location produce an entry; other types and unknown names are dropped.
         */
        private fun extractSecuritySchemes(
            operation: Operation,
            openApi: OpenAPI,
            allSchemes: Map<String, SecurityScheme>
        ): List<ApiSecurityScheme> {
            val securityRequirements = operation.security ?: openApi.security ?: return emptyList()

            return securityRequirements.flatMap { requirement ->
                requirement.keys.mapNotNull { schemeName ->
                    val securityScheme = allSchemes[schemeName]

                    when (securityScheme?.type) {
                        SecurityScheme.Type.APIKEY -> {
                            // Any location other than these three makes the scheme be skipped.
                            val location = when (securityScheme.`in`) {
                                SecurityScheme.In.HEADER -> SecurityLocation.HEADER
                                SecurityScheme.In.QUERY -> SecurityLocation.QUERY
                                SecurityScheme.In.COOKIE -> SecurityLocation.COOKIE
                                else -> null
                            }

                            if (location != null) {
                                ApiKeySecurityScheme(
                                    name = securityScheme.name,
                                    location = location,
                                    description = securityScheme.description
                                )
                            } else null
                        }
                        else -> null
                    }
                }
            }
        }

    }

    /**
     * Produces one ApiOperation per endpoint in the same order. A group counts as required
     * whenever it is non-empty, so an endpoint with only optional query params still lists
     * "queryParams".
     */
    fun toTools(): List<ApiOperation> = endpoints.map { endpoint ->
        val inputSchema = buildSchema(
            pathParams = endpoint.pathParams,
            requestBodySchema = endpoint.requestSchemaJson,
            queryParams = endpoint.queryParams,
            headers = endpoint.headers
        )
        val requiredParams = buildList {
            if (endpoint.pathParams.isNotEmpty()) add("pathParams")
            if (endpoint.queryParams.isNotEmpty()) add("queryParams")
            if (endpoint.headers.isNotEmpty()) add("headers")
            if (endpoint.requestSchemaJson != null) add("requestBody")
        }
        ApiOperation(fileName, endpoint, inputSchema, requiredParams)
    }

    /**
     * Keys appear in the order path params, request body, query params, headers, and groups with
     * no content are left out entirely.
     */
    private fun buildSchema(
        pathParams: List<ApiParameter>,
        requestBodySchema: JsonObject?,
        queryParams: List<ApiParameter>,
        headers: List<ApiParameter>
    ): JsonObject = buildJsonObject {
        putParams("pathParams", pathParams)
        requestBodySchema?.let { put("requestBody", it) }
        putParams("queryParams", queryParams)
        putParams("headers", headers)
    }

    /**
     * Each parameter becomes a property carrying its type, description and, if present, its
     * example. The required array holds the names of the required parameters and is written even
     * when none of them is required.
     */
    private fun JsonObjectBuilder.putParams(name: String, params: List<ApiParameter>) {
        if (params.isNotEmpty()) {
            putJsonObject(name) {
                put("type", "object")
                putJsonObject("properties") {
                    for (param in params) {
                        putJsonObject(param.name) {
                            // Only the type string captured in extractParams is available here,
                            // not the parameter's full schema.
                            put("type", param.type)
                            put("description", param.description)
                            param.example?.let { put("example", it) }
                        }
                    }
                }
                putJsonArray("required") {
                    params.filter { it.required }.forEach { add(it.name) }
                }
            }
        }
    }
}
