/*
 * Pairs an HTTP request with the fields its GraphQL query selects, so later matching can read both
 * from one context.
 */
package io.ralraro.graphql.pattern

import io.ralraro.core.Context
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException

data class GraphQLRequestContext(
    val httpRequest: HttpRequest,
    val selectedFields: List<GraphQLFieldValue>
) : Context {
    companion object {
        fun fromRequest(httpRequest: HttpRequest): GraphQLRequestContext {
            // A null result only means the body is not a JSON object; a missing "query" key or
            // unparsable query throws inside `from` with its own message.
            val requestDetails = GraphQLRequestDetails.from(httpRequest) ?: throw ContractException("Expected GraphQL query in the following HTTP request:\n${httpRequest.toLogString()}")
            return GraphQLRequestContext(httpRequest, requestDetails.selectedFields)
        }
    }
}
