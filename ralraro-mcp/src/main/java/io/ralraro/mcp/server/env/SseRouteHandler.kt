/*
 * Passes a Ktor routing context's call, along with the shared transports map, on to
 * SseRoutes.handlePostMessage.
 */
package io.ralraro.mcp.server.env

import io.ktor.server.routing.RoutingContext
import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport

class SseRouteHandler(
    private val routes: SseRoutes,
    private val transports: MutableMap<String, SseServerTransport>,
) {

    suspend fun handleRouting(context: RoutingContext) {
        routes.handlePostMessage(context.call, transports)
    }
}
