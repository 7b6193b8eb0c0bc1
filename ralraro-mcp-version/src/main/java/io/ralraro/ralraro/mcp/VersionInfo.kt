/*
 * Holds constant build identity values and joins the version and short commit into one label.
 */
package io.ralraro.ralraro.mcp

object VersionInfo {
    val version = "2.56.3"

    val gitCommit = "eaf95175091430af52c7d288bb8ffc13f3a778e5"

    val gitShortCommit = "eaf95175"

    val group = "io.ralraro"

    val name = "ralraro-mcp"

    /**
     * With the values above this returns "v2.56.3(eaf95175)".
     */
    fun describe(): String = "v${version}(${gitShortCommit})"
}
