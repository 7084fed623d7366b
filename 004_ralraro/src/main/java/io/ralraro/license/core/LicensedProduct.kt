/*
 * Pairs each licensable product with a display name and the unit its rate limit counts.
 */
package io.ralraro.license.core

enum class LicensedProduct(val productName: String, val ratedLimitedUnit: String) {
    KAFKA("Ralraro Kafka", "messages"),
    GRPC("Ralraro gRPC", "invocations"),
    REDIS("Ralraro redis", "invocations"),
    GRAPHQL("Ralraro GraphQL", "queries"),
    ARAZZO("Ralraro Arazzo", "steps"),
    OPENAPI("Ralraro OpenAPI", "usages");
}
