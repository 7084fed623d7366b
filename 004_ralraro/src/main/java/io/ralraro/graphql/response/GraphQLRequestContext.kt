/*
 * Builds a request context by extracting the selected GraphQL fields from an HTTP request; a body
 * that is not a JSON object raises a ContractException that includes the request's log string.
 */
package io.ralraro.graphql.response

import io.ralraro.core.Context
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException

data class GraphQLRequestContext(val httpRequest: HttpRequest, val selectedFields: List<GraphQLFieldValue>): Context {
    companion object {
        fun fromRequest(request: HttpRequest): GraphQLRequestContext {
            val graphQLDetails = GraphQLRequestDetails.fromRequest(request) ?: throw ContractException("Expected GraphQL query in the following HTTP request:\n${request.toLogString()}")

            return GraphQLRequestContext(request, graphQLDetails.selectedFields)
        }
    }
}
