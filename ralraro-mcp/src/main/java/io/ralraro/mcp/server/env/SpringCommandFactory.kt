/*
 * Lets picocli obtain its command and helper objects from the Spring context, so they get
 * constructor injection; a class with no bean makes getBean throw.
 */
package io.ralraro.mcp.server.env

import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Component
import picocli.CommandLine

@Component
class SpringCommandFactory(
    private val context: ApplicationContext
) : CommandLine.IFactory {
    override fun <K : Any> create(cls: Class<K>): K {
        return context.getBean(cls)
    }
}
