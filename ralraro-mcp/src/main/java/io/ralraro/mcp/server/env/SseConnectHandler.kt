/*
 * Serves one SSE connection for a spec. The specId path parameter selects that spec's registered
 * tools; a missing id gets a 400 reply and an unknown id gets a 404. Otherwise a fresh server is
 * built from those tools and bound to a transport whose message endpoint is
 * /mcp/specs/{specId}/message. The transport stays in the shared transports map until the server
 * closes.
 */
package io.ralraro.mcp.server.env

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.sse.ServerSSESession
import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport
import io.ralraro.mcp.server.model.ApiOperation
import java.util.concurrent.ConcurrentHashMap

class SseConnectHandler(
    private val routes: SseRoutes,
    private val toolsBySpec: ConcurrentHashMap<String, List<ApiOperation>>,
    private val transports: MutableMap<String, SseServerTransport>
) {
    suspend fun runSession(session: ServerSSESession) {
        val specId = session.call.parameters["specId"]
        routes.logger.info("🔥 SSE connection received for specId=$specId")

        if (specId == null) {
            session.call.response.status(HttpStatusCode.BadRequest)
            session.call.respond("Missing specId")
            return
        }

        val tools = toolsBySpec[specId]
        if (tools == null) {
            session.call.response.status(HttpStatusCode.NotFound)
            session.call.respond("No tools registered for specId: $specId")
            return
        }

        val server = routes.createServer(tools)
        val transport = SseServerTransport("/mcp/specs/$specId/message", session)
        val sessionId = transport.sessionId
        // Keyed by the transport's own session id, the same key that removeTransport drops when
        // the server closes.
        transports[sessionId] = transport

        // The close hook is registered before connect, so the entry is removed whenever the server
        // closes.
        server.onClose { removeTransport(sessionId, transports) }

        routes.logger.info("Starting transport channel for specId=$specId")
        server.connect(transport)
    }
    private fun removeTransport(sessionId: String, map: MutableMap<String, SseServerTransport>) {
        println("❌ Server closed: $sessionId")
        map.remove(sessionId)
    }
}
