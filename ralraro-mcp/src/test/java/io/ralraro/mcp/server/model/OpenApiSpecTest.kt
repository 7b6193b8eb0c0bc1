package io.ralraro.mcp.server.model

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Paths

class OpenApiSpecTest {
    private val spec = OpenApiSpec.loadSpec(Paths.get(javaClass.getResource("/specs/pets.yaml")!!.toURI()).toString())
    private val tools = spec.toTools().associateBy { it.endpoint.operationId }

    @Test
    fun `operationId and summary are derived when missing`() {
        assertEquals(setOf("updatePet", "getUserCategory", "deleteUserCategory"), tools.keys)
        assertEquals("Update a pet", tools.getValue("updatePet").endpoint.summary)
        assertEquals("GET /users/{id}/categories: Get user category", tools.getValue("getUserCategory").endpoint.summary)
        assertEquals("Drops them", tools.getValue("deleteUserCategory").endpoint.summary)
    }

    @Test
    fun `input schema groups parameters with their required names and resolves refs`() {
        val update = tools.getValue("updatePet")
        assertEquals(listOf("pathParams", "queryParams", "headers", "requestBody"), update.requiredProperties)
        val schema = update.inputSchema
        assertEquals(listOf("pathParams", "requestBody", "queryParams", "headers"), schema.keys.toList())
        assertEquals("""["petId"]""", schema["pathParams"]!!.jsonObject["required"].toString())
        val query = schema["queryParams"]!!.jsonObject
        assertEquals("[]", query["required"].toString())
        // A parameter may hold its schema in a content map, or name it by a bare $ref.
        assertEquals(listOf("boolean", "array", "string"), query["properties"]!!.jsonObject.values.map { it.jsonObject["type"]!!.jsonPrimitive.content })
        assertEquals("""["X-Trace"]""", schema["headers"]!!.jsonObject["required"].toString())
        val body = schema["requestBody"]!!.jsonObject
        assertEquals("""["name"]""", body["required"].toString())
        assertEquals(
            """{"type":"object","description":"Circular reference to Pet"}""",
            body["properties"]!!.jsonObject["owner"]!!.jsonObject["properties"]!!.jsonObject["pet"].toString()
        )
    }

    @Test
    fun `security schemes come from the operation, else the document, api keys only`() {
        assertEquals(listOf(ApiKeySecurityScheme("X_PETS_KEY", SecurityLocation.HEADER)), tools.getValue("updatePet").endpoint.securitySchemes)
        assertEquals(listOf(ApiKeySecurityScheme("key", SecurityLocation.QUERY)), tools.getValue("getUserCategory").endpoint.securitySchemes)
        assertEquals(emptyList<ApiSecurityScheme>(), tools.getValue("deleteUserCategory").endpoint.securitySchemes)
    }
}
