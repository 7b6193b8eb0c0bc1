/*
 * Spring Boot root configuration: component scanning starts from this package, AppConfig is bound
 * from properties, and entity scanning covers io.ralraro.mcp.server.
 */
package io.ralraro.mcp.server

import io.ralraro.mcp.server.config.AppConfig
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.domain.EntityScan
import org.springframework.boot.context.properties.EnableConfigurationProperties

@SpringBootApplication
@EnableConfigurationProperties(AppConfig::class)
@EntityScan(basePackages = ["io.ralraro.mcp.server"])
class RalraroMcpApplication
