/*
 * Serves the loaded specs as MCP servers over SSE. register starts a Ktor CIO server on the
 * server.port setting (8080 when unset) and blocks while it runs: each connection to
 * /mcp/specs/{specId}/sse gets its own MCP server for that spec's tools, and the client's messages
 * are posted to /mcp/specs/{specId}/message?sessionId=... . Tool calls go to the API whose base URL
 * is read from BASE_URL_ENV, environment first, then JVM system property.
 */
package io.ralraro.mcp.server.env

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO as ClientCIO
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.sse.SSE
import io.ktor.server.sse.sse
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.Tool
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport
import io.ralraro.mcp.server.model.ApiOperation
import io.ralraro.ralraro.mcp.VersionInfo
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap

@Component
class SseRoutes(
    @param:Value("\${server.port:8080}") private val port: Int
) {
    val logger = KotlinLogging.logger {}

    /**
     * Shared by every tool call of every session.
     */
    private val client = HttpClient(ClientCIO)

    fun register(routes: ConcurrentHashMap<String, List<ApiOperation>>) {
        val transports = ConcurrentHashMap<String, SseServerTransport>()
        logger.info("Serving MCP over SSE on port $port")
        embeddedServer(CIO, port = port) {
            install(SSE)
            routing {
                sse("/mcp/specs/{specId}/sse") {
                    SseConnectHandler(this@SseRoutes, routes, transports).runSession(this)
                }
                post("/mcp/specs/{specId}/message") {
                    SseRouteHandler(this@SseRoutes, transports).handleRouting(this)
                }
            }
        }.start(wait = true)
    }

    fun createServer(tools: List<ApiOperation>): Server {
        val secrets = SystemEnvironmentReader()
        val baseUrl = (secrets.resolve(BASE_URL_ENV) ?: secrets.lookup(BASE_URL_ENV)).orEmpty()
        val server = Server(
            Implementation(name = VersionInfo.name, version = VersionInfo.version),
            ServerOptions(capabilities = ServerCapabilities(tools = ServerCapabilities.Tools(listChanged = null)))
        )
        tools.forEach { operation ->
            server.addTool(
                name = operation.endpoint.operationId,
                description = operation.endpoint.summary,
                inputSchema = Tool.Input(operation.inputSchema, operation.requiredProperties),
                handler = ApiToolHandler(baseUrl, client).createToolCall(operation.specId, operation.endpoint)
            )
        }
        return server
    }

    suspend fun handlePostMessage(call: ApplicationCall, transports: MutableMap<String, SseServerTransport>) {
        val transport = call.request.queryParameters["sessionId"]?.let { transports[it] }
        if (transport == null) {
            call.respond(HttpStatusCode.NotFound, "Session not found")
            return
        }
        transport.handlePostMessage(call)
    }
}
