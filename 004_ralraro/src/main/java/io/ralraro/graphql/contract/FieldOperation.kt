/*
 * Bundles a field name with the request and response patterns for that field, and prints them
 * under the GraphQLFieldOperation label.
 */
package io.ralraro.graphql.contract

import io.ralraro.graphql.response.GraphQLRequestPattern
import io.ralraro.graphql.response.GraphQLResponsePattern

data class FieldOperation(
    val fieldName: String,
    val requestPattern: GraphQLRequestPattern,
    val responsePattern: GraphQLResponsePattern
) {
    override fun toString(): String {
        return "GraphQLFieldOperation(fieldName=$fieldName, requestPattern=$requestPattern, responsePattern=$responsePattern)"
    }
}
