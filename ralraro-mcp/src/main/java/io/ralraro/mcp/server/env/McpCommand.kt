/*
 * Picocli command, created as a Spring bean, that requires --specs-dir and, when called, creates
 * the route map shared by SpecWatcher and the SseRoutes registry. The watcher fills the map before
 * the registry receives it, and a shutdown hook logs the server's stop.
 */
package io.ralraro.mcp.server.env

import io.ralraro.mcp.server.model.ApiOperation
import mu.KotlinLogging
import org.springframework.stereotype.Component
import picocli.CommandLine
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

@Component
@CommandLine.Command(
    name = "ralraro-mcp",
    mixinStandardHelpOptions = true,
    versionProvider = VersionProvider::class,
    description = ["Starts the Ralraro MCP Server and watches for spec changes."]
)
class McpCommand(
    private val specWatcher: SpecWatcher,
    private val toolRegistry: SseRoutes
) : Callable<Int> {
    private val logger = KotlinLogging.logger {}

    @CommandLine.Option(
        names = ["--specs-dir"],
        description = ["Path to the directory containing OpenAPI spec files."],
        required = true
    )
    /**
     * Filled by picocli from --specs-dir before call; picocli rejects a run without it, so call
     * never sees it unset.
     */
    lateinit var specsDir: String

    override fun call(): Int {
        return run()
    }

    fun run(): Int {
        val routes = ConcurrentHashMap<String, List<ApiOperation>>()

        // Each run adds one more hook; the JVM runs it at shutdown, including when main calls
        // exitProcess.
        Runtime.getRuntime().addShutdownHook(Thread {
            onShutdown(this)
        })

        specWatcher.start(specsDir, routes)
        toolRegistry.register(routes)

        return 0
    }

    private fun onShutdown(cmd: McpCommand) {
        cmd.logger.info("\uD83D\uDED1 Shutting down Ralraro MCP Server gracefully...")
        try {
            cmd.logger.info("\u2705 Shutdown complete")
        } catch (e: Exception) {
            cmd.logger.error("Error during shutdown", e)
        }
    }
}
