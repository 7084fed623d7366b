/*
 * Groups a field name with the request and response patterns describing that field's operation.
 */
package io.ralraro.graphql.contract

import io.ralraro.graphql.resolver.GraphQLRequestPattern
import io.ralraro.graphql.resolver.GraphQLResponsePattern

data class GraphQLFieldOperation(
    val fieldName: String,
    val requestPattern: GraphQLRequestPattern,
    val responsePattern: GraphQLResponsePattern,
)
