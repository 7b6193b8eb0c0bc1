/*
 * Holds two constants: an environment variable name, read by SseRoutes, and a default spec file
 * name, whose API keys ApiToolHandler requires.
 */
@file:JvmName("Defaults")

package io.ralraro.mcp.server.env

const val BASE_URL_ENV = "API_BASE_URL"
const val DEFAULT_SPEC_FILE = "ralraro_genie_openapi.yaml"
