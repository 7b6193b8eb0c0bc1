package io.ralraro.mcp.server.env

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.ralraro.mcp.server.model.ApiKeySecurityScheme
import io.ralraro.mcp.server.model.Endpoint
import io.ralraro.mcp.server.model.ApiParameter
import io.ralraro.mcp.server.model.SecurityLocation
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress

class ApiToolHandlerTest {
    companion object {
        val api: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Echoes the raw path; /fail answers 500.
            createContext("/") { exchange ->
                val body = exchange.requestURI.rawPath.toByteArray()
                exchange.sendResponseHeaders(if (exchange.requestURI.path == "/fail") 500 else 200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val handler = ApiToolHandler("http://127.0.0.1:${api.address.port}", HttpClient())

        @AfterAll @JvmStatic fun stop() = api.stop(0)
    }

    private val id = ApiParameter(name = "id", description = "id", type = "string", required = true)

    private fun call(endpoint: Endpoint, arguments: String = "{}", specName: String = "spec.yaml"): CallToolResult = runBlocking {
        val request = CallToolRequest(name = endpoint.operationId, arguments = Json.parseToJsonElement(arguments).jsonObject)
        handler.createToolCall(specName, endpoint)(request)
    }

    private fun CallToolResult.text() = (content.single() as TextContent).text

    private fun endpoint(url: String, method: String = "GET") =
        Endpoint(url = url, method = method, operationId = "op", summary = "s", pathParams = listOf(id), headers = emptyList())

    @Test
    fun `path parameters are required and encoded as one segment`() {
        assertEquals("The 'id' parameter is required.", call(endpoint("/files/{id}")).text())
        assertEquals("/files/a%2Fb", call(endpoint("/files/{id}"), """{"pathParams":{"id":"a/b"}}""").text())
        assertEquals("/files/%2E%2E", call(endpoint("/files/{id}"), """{"pathParams":{"id":".."}}""").text())
    }

    @Test
    fun `non-2xx answers and unsupported methods are reported`() {
        val failed = call(endpoint("/{id}"), """{"pathParams":{"id":"fail"}}""")
        assertEquals(true, failed.isError)
        assertEquals("HTTP 500: /fail", failed.text())
        assertEquals("HEAD method is not supported", call(endpoint("/{id}", "HEAD"), """{"pathParams":{"id":"x"}}""").text())
    }

    @Test
    fun `api keys come from the environment, then system properties, then the spec decides`() {
        val secrets = object : Resolver {
            override fun resolve(key: String) = mapOf("BOTH" to "env").get(key)
            override fun lookup(key: String) = mapOf("BOTH" to "prop", "PROP" to "prop").get(key)
        }
        val keys = ApiToolHandler("", HttpClient(), secrets)
        assertEquals("env", keys.resolveApiKey("BOTH", "spec.yaml"))
        assertEquals("prop", keys.resolveApiKey("PROP", "spec.yaml"))
        assertEquals("test-api-key", keys.resolveApiKey("NONE", "spec.yaml"))

        val secured = endpoint("/x").copy(pathParams = emptyList(), securitySchemes = listOf(ApiKeySecurityScheme("RALRARO_TEST_UNSET_KEY", SecurityLocation.HEADER)))
        val refused = call(secured, specName = "ralraro_genie_openapi.yaml")
        assertEquals(true, refused.isError)
        assertEquals("Authentication Error: Environment variable 'RALRARO_TEST_UNSET_KEY' not configured", refused.text())
    }
}
