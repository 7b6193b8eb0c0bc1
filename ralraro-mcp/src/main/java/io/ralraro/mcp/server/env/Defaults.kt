/*
 * Holds two constants: an environment variable name, read by SseRoutes, and a file-private default
 * spec file name.
 */
@file:JvmName("Defaults")

package io.ralraro.mcp.server.env

const val BASE_URL_ENV = "API_BASE_URL"
private const val DEFAULT_SPEC_FILE = "ralraro_genie_openapi.yaml"
