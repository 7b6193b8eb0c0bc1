/*
 * Binds the app.value property; reading value before Spring binds it throws
 * UninitializedPropertyAccessException.
 */
package io.ralraro.mcp.server.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties(prefix = "app")
class AppConfig {
    lateinit var value : String
}
