package io.ralraro.ralraro.mcp

/**
 * Version and build coordinates of the MCP server.
 */
object VersionInfo {
    val version: String = "2.43.2"
    val gitCommit: String = "66fff6583634e0f50f8982c69a2f24c2243f50e9"
    /**
     * Equals the first eight characters of gitCommit; change both together.
     */
    val gitShortCommit: String = "66fff658"

    val group: String = "io.ralraro"
    val name: String = "ralraro-mcp"

    /** Human-readable short description, e.g. "v2.43.2". */
    fun describe(): String = "v$version"
}
