/*
 * Lists the products a license can cover, pairing each display name with the unit its rate limit
 * counts, such as messages for KAFKA or MCP server hits for GENIE.
 */
package io.ralraro.license.core

enum class LicensedProduct(val productName: String, val ratedLimitedUnit: String) {
    KAFKA("Ralraro Kafka", "messages"),
    GOOGLE_PUBSUB("Ralraro Google Pubsub", "messages"),
    GRPC("Ralraro gRPC", "invocations"),
    REDIS("Ralraro redis", "invocations"),
    GRAPHQL("Ralraro GraphQL", "queries"),
    ARAZZO("Ralraro Arazzo", "steps"),
    OPENAPI("Ralraro OpenAPI", "invocations"),
    INSIGHTS("Ralraro Insights", "API operations"),
    STUDIO("Ralraro Studio", "API operations"),
    GENIE("Ralraro Genie", "MCP server hits");
}
