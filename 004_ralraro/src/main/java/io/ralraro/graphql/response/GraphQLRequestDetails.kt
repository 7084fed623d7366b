/*
 * Converts a GraphQL query into its operation type, name, arguments and selected fields, and back
 * into a compact query string. fromRequest reads the "query" key of a JSON body and passes it to
 * parse, which runs the graphql-java parser. fromDocument keeps one operation and one root field,
 * and fromOperation fills in the details from them.
 */
package io.ralraro.graphql.response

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
    val selectedFields: List<GraphQLFieldValue>,
) {
    fun toGraphQLString(): String {
        val argumentsString = arguments.formatArguments()

        // Only the top-level field names are written, so nested selections and their arguments are
        // left out of the string.
        val selections = selectedFields.joinToString(" ") { it.name }

        // With no arguments the result reads like query { user { id name } }.
        return "$operationType { $operationName$argumentsString { $selections } }"
    }

    companion object {
        fun JSONObjectValue.formatArguments(): String {
            val argumentsString = this.jsonObject.map {
                "${it.key}: ${it.value.displayableValue()}"
            }.joinToString(",")
            // An empty argument map gives an empty string rather than a pair of empty parentheses.
            return if (argumentsString.isNotEmpty()) {
                "($argumentsString)"
            } else {
                ""
            }
        }

        fun parse(query: String): GraphQLRequestDetails {
            val document = Parser().parseDocument(query)
            return fromDocument(document)
        }

        fun fromRequest(request: HttpRequest): GraphQLRequestDetails? {
            // A body that is not a JSON object is not treated as GraphQL, so the caller gets null.
            val jsonRequestBody = request.body as? JSONObjectValue
                ?: return null // JSON: {query: String}

            val graphqlQuery = jsonRequestBody.findFirstChildByPath("query")
                ?: throw ContractException("Expected request body $jsonRequestBody to contain top-level key \"query\"")

            return parse(graphqlQuery.toStringLiteral())
        }

        fun fromOperation(field: Field, operation: OperationDefinition): GraphQLRequestDetails {
            return GraphQLRequestDetails(
                operationType = operation.operation.name.lowercase(),
                operationName = field.name,
                arguments = JSONObjectValue(
                    field.arguments.associate {
                        it.name to toRalraroValue(it.value)
                    }
                ),
                selectedFields = GraphQLFieldValue.fromField(field)
            )
        }

        private fun fromDocument(document: Document): GraphQLRequestDetails {
            val operations = document.definitions.filterIsInstance<OperationDefinition>()

            // Only the first operation definition is used; any later operations in the document
            // are ignored.
            val operation = operations.firstOrNull() ?: throw ContractException("Definition not found in request")

            // Only the first root field is taken, so a query that selects several root fields
            // keeps just one.
            val field = operation.selectionSet.selections.firstOrNull()
                ?: throw ContractException("No query found in the request definition (empty selection set)")

            return fromOperation(field as Field, operation)
        }
    }
}
