package io.ralraro.mcp.server

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.sse.SSE
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath
import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.SseClientTransport
import io.ralraro.mcp.server.env.McpCommand
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.boot.SpringApplication
import org.springframework.boot.WebApplicationType
import org.springframework.context.ConfigurableApplicationContext
import picocli.CommandLine
import java.io.PrintWriter
import java.io.StringWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

/**
 * Runs the program as main joins it after the licence check: the Spring context, then McpCommand
 * through picocli with the Spring factory, serving a specs folder on a free loopback port.
 */
class McpServerJobsTest {
    companion object {
        private val specs: Path = Files.createTempDirectory("specs")
        private val port = ServerSocket(0).use { it.localPort }
        private val received = mutableListOf<String>()
        private val api = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        private lateinit var context: ConfigurableApplicationContext

        @BeforeAll @JvmStatic
        fun start() {
            Files.copy(McpServerJobsTest::class.java.getResourceAsStream("/specs/pets.yaml")!!, specs.resolve("pets.yaml"))
            Files.writeString(specs.resolve("other.json"), spec("ping"))
            Files.writeString(specs.resolve("broken.yml"), "openapi: [")
            api.createContext("/") { exchange ->
                val h = exchange.requestHeaders
                received += "${exchange.requestMethod} ${exchange.requestURI.rawPath}?${exchange.requestURI.rawQuery} " +
                    "${h.getFirst("X-Trace")} ${h.getFirst("X-Ralraro-Spec-Id")} ${h.getFirst("X_PETS_KEY")} " +
                    String(exchange.requestBody.readAllBytes())
                val body = """{"saved":true}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            api.start()
            System.setProperty("API_BASE_URL", "http://127.0.0.1:${api.address.port}")
            System.setProperty("X_PETS_KEY", "secret")
            System.setProperty("server.port", "$port")
            context = SpringApplication(RalraroMcpApplication::class.java)
                .apply { setWebApplicationType(WebApplicationType.NONE) }.run()
            thread(isDaemon = true) { commandLine().execute("--specs-dir", specs.toString()) }
            eventually { Socket("127.0.0.1", port).close() }
        }

        @AfterAll @JvmStatic
        fun stop() {
            context.close()
            api.stop(0)
        }

        private fun commandLine() = CommandLine(context.getBean(McpCommand::class.java), context.getBean(CommandLine.IFactory::class.java))

        private fun spec(operationId: String) =
            """{"openapi":"3.0.3","info":{"title":"t","version":"1"},"paths":{"/$operationId":{"get":{"operationId":"$operationId","summary":"Say $operationId"}}}}"""

        private fun eventually(check: () -> Unit) {
            val deadline = System.currentTimeMillis() + 20_000
            while (true) {
                try { return check() } catch (e: Throwable) {
                    if (System.currentTimeMillis() > deadline) throw e
                    Thread.sleep(200)
                }
            }
        }
    }

    /** A served spec's stream opens with the endpoint event; an unknown one closes empty. */
    private fun served(specId: String): Boolean = java.net.http.HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:$port/mcp/specs/$specId/sse")).build(),
        HttpResponse.BodyHandlers.ofLines()
    ).body().use { lines -> lines.findFirst().orElse("") == "event: endpoint" }

    private fun <T> withClient(specId: String, block: suspend (Client) -> T): T = runBlocking {
        withTimeout(5_000) { connected(specId, block) }
    }

    private suspend fun <T> connected(specId: String, block: suspend (Client) -> T): T {
        val client = Client(Implementation("jobs-test", "1"))
        val http = HttpClient { install(SSE) }
        // The SDK's client appends the endpoint's absolute path to the SSE URL's folder; resolve it
        // against the host instead, as a URL reference is resolved.
        http.plugin(HttpSend).intercept { request ->
            if (request.method == HttpMethod.Post) request.url.encodedPath = request.url.encodedPath.split("/").drop(4).joinToString("/", "/")
            execute(request)
        }
        client.connect(SseClientTransport(http, "http://127.0.0.1:$port/mcp/specs/$specId/sse"))
        return try { block(client) } finally { client.close() }
    }

    private fun toolNames(specId: String) = withClient(specId) { c -> c.listTools()!!.tools.map { it.name } }

    @Test
    fun `version is printed and a run without specs dir is refused`() {
        val out = StringWriter()
        val err = StringWriter()
        val commandLine = commandLine().apply { setOut(PrintWriter(out)); setErr(PrintWriter(err)) }
        assertEquals(0, commandLine.execute("--version"))
        assertEquals("ralraro mcp v2.56.3(eaf95175)", out.toString().trim())
        assertEquals(2, commandLine.execute())
        assertTrue(err.toString().startsWith("Missing required option: '--specs-dir=<specsDir>'"), err.toString())
    }

    @Test
    fun `start loads every spec of the folder and skips one that fails to parse`() {
        assertEquals(listOf("ping"), toolNames("other.json"))
        assertEquals(3, toolNames("pets.yaml").size)
        assertFalse(served("broken.yml"))
    }

    @Test
    fun `a client lists a spec's tools with their schemas and an unknown spec is not served`() {
        val update = withClient("pets.yaml") { c -> c.listTools()!!.tools.single { it.name == "updatePet" } }
        assertEquals("Update a pet", update.description)
        assertEquals(listOf("pathParams", "queryParams", "headers", "requestBody"), update.inputSchema.required)
        assertEquals(setOf("pathParams", "requestBody", "queryParams", "headers"), update.inputSchema.properties.keys)
        assertFalse(served("nope.yaml"))
    }

    @Test
    fun `a tool call reaches the API and returns its body`() {
        val arguments = Json.parseToJsonElement(
            """{"pathParams":{"petId":"a b"},"queryParams":{"dryRun":"true"},"headers":{"X-Trace":"t1"},"requestBody":{"name":"Rex"}}"""
        ).jsonObject
        val result = withClient("pets.yaml") { c -> c.callTool(CallToolRequest("updatePet", arguments))!! }
        assertEquals("""{"saved":true}""", (result.content.single() as TextContent).text)
        assertEquals("""PUT /pets/a%20b?dryRun=true t1 pets.yaml secret {"name":"Rex"}""", received.single())
    }

    @Test
    fun `added, changed and deleted specs change the tools a new connection lists`() {
        val file = specs.resolve("new.yaml")
        Files.writeString(file, spec("first"))
        eventually { assertEquals(listOf("first"), toolNames("new.yaml")) }
        Files.writeString(file, spec("second"))
        eventually { assertEquals(listOf("second"), toolNames("new.yaml")) }
        Files.delete(file)
        eventually { assertFalse(served("new.yaml")) }
    }
}
