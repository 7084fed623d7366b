/*
 * Parses the GraphQL query carried in an HTTP JSON body into operation type, root field name, root
 * arguments and the nested selected fields. Requests enter through `from(HttpRequest)`, which
 * extracts the query string and passes it to `from(String)`, which parses it and hands the
 * document to `fromDocument`. Only the first operation definition and its first root selection are
 * read.
 */
package io.ralraro.graphql.pattern

import graphql.language.Document
import graphql.language.Field
import graphql.language.OperationDefinition
import graphql.parser.Parser
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue

data class GraphQLRequestDetails(
    val operationType: String,
    val operationName: String,
    val arguments: JSONObjectValue,
    val selectedFields: List<GraphQLFieldValue>
) {
    companion object {
        internal fun from(graphQLQuery: String): GraphQLRequestDetails {
            val document = Parser().parseDocument(graphQLQuery)
            return fromDocument(document)
        }

        internal fun from(httpRequest: HttpRequest): GraphQLRequestDetails? {
            // A body that is not a JSON object returns null rather than throwing, leaving the
            // error message to the caller.
            val requestBody = httpRequest.body as? JSONObjectValue ?: return null
            val query = requestBody.findFirstChildByPath("query") ?: throw ContractException("Expected request body $requestBody to contain top-level key \"query\"")
            return from(query.toStringLiteral())
        }

        private fun fromDocument(document: Document): GraphQLRequestDetails {
            val definition = document.definitions.filterIsInstance<OperationDefinition>().firstOrNull() ?: throw ContractException("Definition not found in request")
            val rootField = (definition.selectionSet.selections.firstOrNull() ?: throw ContractException(
                "No query found in the request definition (empty selection set)"
            )) as Field
            // The operation enum name is lowercased, so QUERY becomes "query" and MUTATION becomes
            // "mutation".
            val operationType = definition.operation.name.lowercase()
            val topLevelOptions = rootField.arguments.associate { it.name to toRalraroValue(it.value) }
            val arguments = JSONObjectValue(topLevelOptions)
            val selectedFields = GraphQLFieldValue.parseGraphQLFields(rootField)
            // operationName holds the root field's name, not the GraphQL operation name: `query Q
            // { user(id: 1) { name } }` gives "user", arguments {id: 1} and one selected field,
            // "name".
            return GraphQLRequestDetails(operationType, rootField.name, arguments, selectedFields)
        }
    }
}
