/*
 * Serializable GraphQL response body; both data and errors are optional JSON and default to null.
 */
package io.ralraro.graphql.stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GraphQLResponse(val data: JsonElement? = null, val errors: JsonElement? = null) {
}
