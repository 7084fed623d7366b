/*
 * Serializable GraphQL reply body holding optional data and errors JSON.
 */
package io.ralraro.graphql.stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GraphQLResponse(val data: JsonElement? = null, val errors: JsonElement? = null)
