/*
 * Pairs a field name with the operation pattern for its request and the pattern for its response.
 */
package io.ralraro.graphql.contract

import io.ralraro.graphql.pattern.GraphQLOperationPattern
import io.ralraro.graphql.query2.GraphQLResponsePattern

data class GraphQLFieldOperation(
    val fieldName: String,
    val requestPattern: GraphQLOperationPattern,
    val responsePattern : GraphQLResponsePattern,
)
