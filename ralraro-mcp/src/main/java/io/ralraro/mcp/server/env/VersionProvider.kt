/*
 * Supplies the single line picocli prints for --version and printVersionHelp, built from
 * VersionInfo.describe.
 */
package io.ralraro.mcp.server.env

import io.ralraro.ralraro.mcp.VersionInfo
import org.springframework.stereotype.Component
import picocli.CommandLine

@Component
class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> = arrayOf("ralraro mcp ${VersionInfo.describe()}")
}
