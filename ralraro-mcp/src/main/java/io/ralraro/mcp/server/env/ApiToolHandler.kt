/*
 * Turns an MCP tool call into an HTTP request against one API endpoint and hands back the response
 * as the tool result. createToolCall returns a closure per endpoint that fills path parameters,
 * appends a query string, prefixes baseUrl, then adds argument headers, a spec id header and
 * API-key credentials inside the request builder. API keys come from the secrets Resolver through
 * resolveApiKey. Each call keeps its own log buffer, written once through getLogger().info; caught
 * failures become error results, while a missing path parameter or unsupported method returns
 * early without logging.
 */
package io.ralraro.mcp.server.env

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.ralraro.mcp.server.model.ApiKeySecurityScheme
import io.ralraro.mcp.server.model.Endpoint
import io.ralraro.mcp.server.model.SecurityLocation
import io.ralraro.mcp.server.model.MissingApiKeyException
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * API keys are looked up via secrets, which defaults to SystemEnvironmentReader.
 */
class ApiToolHandler(
    private val baseUrl: String,
    private val client: HttpClient,
    private val secrets: Resolver = SystemEnvironmentReader()
) {
    /**
     * The closure captures specName and endpoint; every invocation builds its own URL and log, so
     * calls share no mutable state.
     */
    fun createToolCall(specName: String, endpoint: Endpoint): suspend (CallToolRequest) -> CallToolResult {
        return toolCall@{ request ->
            val inputLog = StringBuilder()

            // Build endpoint URL with path parameters
            val pathParamsJson = request.arguments?.get("pathParams")?.jsonObject
            // Reassigned once per declared path parameter as each placeholder is replaced.
            var endpointUrl = endpoint.url

            // Replace path parameters in URL template
            endpoint.pathParams.forEach { param ->
                val paramValue = pathParamsJson?.get(param.name)?.jsonPrimitive?.content
                // Only parameters declared on the endpoint are read; extra keys in pathParams are
                // ignored.
                if (paramValue != null) {
                    // Example: template "/files/{id}" with id "a/b" becomes "/files/a%2Fb", so the
                    // value stays a single segment.
                    endpointUrl = endpointUrl.replace("{${param.name}}", encodePathSegment(paramValue))
                } else {
                    // The first missing parameter ends the call here, before anything is logged.
                    return@toolCall CallToolResult(content = listOf(TextContent("The '${param.name}' parameter is required.")))
                }
            }

            // Build query string
            val queryParams = request.arguments?.get("queryParams")?.jsonObject
            // Each value must be a JSON primitive; its content is used, so the JSON string "x" is
            // sent as x, without quotes.
            val queryString = if (queryParams != null && queryParams.isNotEmpty()) {
                queryParams.entries.joinToString("&") { (key, value) ->
                    "${key.encodeURLParameter()}=${value.jsonPrimitive.content.encodeURLParameter()}"
                }
            } else {
                ""
            }

            // Construct final URL
            val finalUrl = if (queryString.isNotEmpty()) {
                "$endpointUrl?$queryString"
            } else {
                // Example: "/items" with queryParams {q: "a b"} gives "/items?q=a%20b".
                endpointUrl
            }

            // Construction of full URL
            val fullUrl = "$baseUrl$finalUrl"

            // Starting logging
            inputLog.appendLine("Tool call received: ${request.name}")
            // Arguments are logged as received, including any header values.
            inputLog.appendLine("Tool arguments: ${request.arguments}")

            // The measured duration covers building and sending the request and reading the body.
            val startTime = System.currentTimeMillis()

            val result = try {
                // Matching is exact and case-sensitive, so "get" falls to the unsupported branch
                // and returns without logging.
                val method = when (endpoint.method) {
                    "GET" -> HttpMethod.Get
                    "POST" -> HttpMethod.Post
                    "PUT" -> HttpMethod.Put
                    "PATCH" -> HttpMethod.Patch
                    "DELETE" -> HttpMethod.Delete
                    else -> return@toolCall CallToolResult(
                        content = listOf(TextContent("${endpoint.method} method is not supported"))
                    )
                }
                inputLog.appendLine("API Endpoint Invoked: ${endpoint.method} $fullUrl")
                val response: HttpResponse = client.request {
                    url(fullUrl)
                    // Only methods that can carry a body get a JSON content type.
                    if (method in listOf(HttpMethod.Put, HttpMethod.Post, HttpMethod.Patch))
                        contentType(ContentType.Application.Json)

                    // Headers from the arguments are added before security credentials, and then
                    // the spec id header is added first of all.
                    applyHeaders(request, specName)
                    applyParameters(endpoint, specName)

                    if (method == HttpMethod.Put || method == HttpMethod.Post || method == HttpMethod.Patch) {
                        // The requestBody JSON element is sent as its JSON text; when absent, no
                        // body is set.
                        request.arguments["requestBody"]?.let { setBody(it.toString()) }
                    }

                    this.method = method
                }

                val body = response.bodyAsText()
                val status = response.status

                inputLog.appendLine("API Response: $body")
                inputLog.appendLine("API HTTP Status: $status")

                // Only 2xx statuses count as success; other statuses still return the body,
                // prefixed with the status code.
                if (status.isSuccess()) {
                    CallToolResult(content = listOf(TextContent(body)))
                } else {
                    CallToolResult(isError = true, content = listOf(TextContent("HTTP ${status.value}: $body")))
                }
            } catch (e: MissingApiKeyException) {
                   // Raised by resolveApiKey when a required key is not configured.
                   inputLog.appendLine("Result: ❌ AUTHENTICATION FAILED: ${e.message}")
                   CallToolResult(isError = true, content = listOf(TextContent("Authentication Error: ${e.message}")))
    
            } catch (e: UnresolvedAddressException) {
                // Covers a host name that cannot be resolved.
                val errorMsg = "Unable to connect to API at $fullUrl"
                inputLog.appendLine("Result: ❌ $errorMsg")
                CallToolResult(isError = true, content = listOf(TextContent("Error: $errorMsg")))
            } catch (e: Exception) {
                inputLog.appendLine("Result: ❌ FAILED: ${e.message}")
                CallToolResult(isError = true, content = listOf(TextContent("Error: ${e.message}")))
            }

            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime

            // Error branches above already wrote a Result line, so the fallback below only adds
            // one when none exists.
            if (result.isError == false) {
                inputLog.appendLine("Result: ✅ SUCCESS in ${duration}ms")
            } else if (!inputLog.contains("Result:")) {
                // If still not logged, log failure
                inputLog.appendLine("Result: ❌ FAILED in ${duration}ms")
            }

            // One log entry per tool call, holding the whole trace.
            getLogger().info {
                inputLog.toString()
            }

            result
        }
    }

    private fun encodePathSegment(value: String): String {
        val encoded = value.encodeURLParameter()
        // Dots are left unescaped by parameter encoding, so "." or ".." would act as path
        // navigation; ".." becomes "%2E%2E".
        return if (encoded == "." || encoded == "..") encoded.replace(".", "%2E") else encoded
    }

    private fun HttpRequestBuilder.applyHeaders(
        request: CallToolRequest,
        specName: String
    ) {
        // Sent on every request so the receiver can tell which spec the call came from.
        header("X-Ralraro-Spec-Id", specName)
        val headerParams = request.arguments?.get("headers")?.jsonObject ?: emptyMap()
        headerParams.forEach { (name, value) ->
            header(name, value.jsonPrimitive.content)
        }
    }

    private fun HttpRequestBuilder.applyParameters(
        endpoint: Endpoint,
        specName: String
    ) {
        // Only API-key schemes add anything; other scheme types are skipped.
        endpoint.securitySchemes.forEach { scheme ->
            when (scheme) {
                is ApiKeySecurityScheme -> {
                        val apiKey = resolveApiKey(scheme.name, specName)
                        when (scheme.location) {
                            SecurityLocation.HEADER ->
                                header(scheme.name, apiKey)
                            SecurityLocation.QUERY ->
                                parameter(scheme.name, apiKey)
                            // Example: name "sid" with key "k" adds the header "Cookie: sid=k".
                            SecurityLocation.COOKIE ->
                                header("Cookie", "${scheme.name}=${apiKey}")
                        }
                    }
            }
        }
    }

    /**
     * Tries secrets.resolve first, then secrets.lookup; only when both give null does the spec
     * name decide between throwing and returning the fixed default key.
     */
    fun resolveApiKey(envName: String, specName: String): String {
        val value = secrets.resolve(envName) ?: secrets.lookup(envName)
        return when {
            value != null -> value
            specName == DEFAULT_SPEC_FILE ->
                throw MissingApiKeyException("Environment variable '$envName' not configured")
            else -> "test-api-key"
        }
    }
}
