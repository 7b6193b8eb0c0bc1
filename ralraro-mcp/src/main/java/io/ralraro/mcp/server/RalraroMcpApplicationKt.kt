/*
 * Entry point that starts a Spring context without a web server, then hands the arguments to a
 * picocli command built from Spring beans and exits with its code. Logging and console setup run
 * first. The license summary and version banner print unless a version flag is given. The default
 * time zone becomes UTC before the command runs.
 */
@file:JvmName("RalraroMcpApplicationKt")

package io.ralraro.mcp.server

import io.ralraro.mcp.server.env.McpCommand
import io.ralraro.mcp.server.env.UncaughtExceptionLogger
import io.ralraro.mcp.server.license.LicenseHolder
import org.springframework.boot.Banner
import org.springframework.boot.SpringApplication
import org.springframework.boot.WebApplicationType
import org.springframework.context.ConfigurableApplicationContext
import picocli.CommandLine
import java.util.TimeZone
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // Set before any CommandLine exists, so picocli picks up the auto width.
    configureConsoleWidth()
    installJulBridge()

    val application = SpringApplication(RalraroMcpApplication::class.java).apply {
        setBannerMode(Banner.Mode.OFF)
        setWebApplicationType(WebApplicationType.NONE)
    }

    val context: ConfigurableApplicationContext =application.run(*args)

    Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionLogger())

    val mcpCommand : McpCommand = context.getBean(McpCommand::class.java)
    // The Spring-backed factory lets picocli obtain helpers such as the version provider as beans.
    val commandLine = CommandLine(mcpCommand, context.getBean(CommandLine.IFactory::class.java))

    val hasVersionArg = args.any { it == "-V" || it == "--version" }

    // The license summary and version banner are skipped when only the version is requested
    if (!hasVersionArg) {
        LicenseHolder.printLicenseSummary()
        print("Ralraro MCP Version:")
        commandLine.printVersionHelp(System.out)
        println()
    }

    TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    val exitCode : Int = commandLine.execute(*args)
    exitProcess(exitCode)
}

private fun installJulBridge() = JULForwarder.forward()

private fun configureConsoleWidth() {
    System.setProperty("picocli.usage.width", "auto")
}
