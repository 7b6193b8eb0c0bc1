/*
 * Build metadata constants; describe returns the version prefixed with v, as shown in the version
 * output.
 */
package io.ralraro.mcp.server

object VersionInfo {
    val version: String = "0.0.5"
    val gitCommit: String = "8dd204c250da343706857ccc75cbb4cc93c723d9"
    val gitShortCommit: String = "8dd204c2"
    val group: String = "io.ralraro.mcp"
    val name: String = "server"

    fun describe(): String {
        return "v$version"
    }
}
