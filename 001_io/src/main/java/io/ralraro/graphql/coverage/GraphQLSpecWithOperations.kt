/*
 * Associates one GraphQL specification with the set of operations whose coverage is reported
 * against it.
 */
package io.ralraro.graphql.coverage

import io.ralraro.graphql.contract.GraphQLSpecification
import io.ralraro.reporter.model.GraphQLAPIOperation

data class GraphQLSpecWithOperations(
    val specification: GraphQLSpecification,
    val operations: Set<GraphQLAPIOperation>,
)
