/*
 * Pairs an HTTP request with the fields selected by its GraphQL query, which is parsed from the
 * request body by GraphQLRequestDetails.
 */
package io.ralraro.graphql.resolver

import io.ralraro.core.Context
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException

data class GraphQLRequestContext(
    val httpRequest: HttpRequest,
    val selectedFields: List<GraphQLFieldValue>,
): Context {
    companion object {
        fun fromRequest(request: HttpRequest): GraphQLRequestContext {
            // A body that is not a JSON object gives null here and is turned into a
            // ContractException carrying the request's log string.
            val details = GraphQLRequestDetails.fromRequest(request)
                ?: throw ContractException("Expected GraphQL query in the following HTTP request:\n${request.toLogString()}")
            return GraphQLRequestContext(request, details.selectedFields)
        }
    }
}
