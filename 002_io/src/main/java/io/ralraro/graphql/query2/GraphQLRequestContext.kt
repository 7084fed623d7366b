/*
 * Builds the request context by parsing an HTTP request as GraphQL and keeping its selected fields
 * alongside the original request.
 */
package io.ralraro.graphql.query2

import io.ralraro.core.Context
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException

data class GraphQLRequestContext(val httpRequest: HttpRequest, val selectedFields: List<GraphQLFieldValue>) : Context {
    companion object {
        fun fromRequest(httpRequest: HttpRequest): GraphQLRequestContext {
            // The throw below covers only a null result from fromHttpRequest.
            return GraphQLRequestDetails.fromHttpRequest(httpRequest)?.run {
                GraphQLRequestContext(httpRequest, selectedFields)
            } ?: throw ContractException("Expected GraphQL query in the following HTTP request:\n${httpRequest.toLogString()}")
        }
    }
}
