/*
 * Holds two file-private constants: an environment variable name and a default spec file name.
 */
@file:JvmName("Defaults")

package io.ralraro.mcp.server.env

private const val BASE_URL_ENV = "API_BASE_URL"
private const val DEFAULT_SPEC_FILE = "ralraro_genie_openapi.yaml"
