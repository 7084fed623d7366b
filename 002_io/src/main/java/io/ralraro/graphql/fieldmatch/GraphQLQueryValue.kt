/*
 * Wraps a JSON request body and turns it into a pattern that matches one GraphQL operation,
 * passing all other Value behaviour to the wrapped object. The top-level "query" string is parsed
 * with GraphQLRequestDetails. Its arguments, name, operation type and selected fields become a
 * GraphQLOperationPattern, and the selection set is turned recursively into a nested object
 * pattern that describes the expected response.
 */
package io.ralraro.graphql.fieldmatch

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.contract.GraphQLArgumentWithDefaultValue
import io.ralraro.graphql.contract.ObjectTypePattern
import io.ralraro.graphql.query2.GraphQLFieldValue
import io.ralraro.graphql.pattern.GraphQLOperationPattern
import io.ralraro.graphql.query2.GraphQLRequestDetails

class GraphQLQueryValue(val jsonObjectValue: JSONObjectValue) : Value by jsonObjectValue {
    override fun exactMatchElseType(): Pattern {
        // A body without a top-level "query" key cannot be matched and throws ContractException.
        val query: Value = jsonObjectValue.findFirstChildByPath("query")
            ?: throw ContractException("Expected request body ${jsonObjectValue} to contain top-level key \"query\"")

        val graphQLRequestDetails = GraphQLRequestDetails.parse(query.toStringLiteral())

        return GraphQLOperationPattern(
            pattern = graphQLRequestDetails.arguments.jsonObject.mapValues { it.value.exactMatchElseType() },
            fieldName = graphQLRequestDetails.operationName,
            operationType = graphQLRequestDetails.operationType,
            selectedFields = graphQLRequestDetails.selectedFields,
            responseObjectPatterns = if (graphQLRequestDetails.selectedFields.isEmpty()) {
                emptyList()
            } else {
                listOf(buildJsonObjectPattern(graphQLRequestDetails.selectedFields))
            }
        )
    }

    /**
     * A field with a sub-selection becomes a nested object pattern and a leaf field becomes
     * StringPattern, so "{ user { name } }" gives user as an object whose name is a string. Field
     * arguments are wrapped with no default value.
     */
    private fun buildJsonObjectPattern(fields: List<GraphQLFieldValue>): JSONObjectPattern {
        return JSONObjectPattern(
            pattern = fields.associate { field ->
                field.name to ObjectTypePattern(
                    pattern = if (field.selectionSet.isNotEmpty())
                        buildJsonObjectPattern(field.selectionSet)
                    else
                        StringPattern(),
                    arguments = field.arguments.mapValues {
                        GraphQLArgumentWithDefaultValue(
                            pattern = it.value.exactMatchElseType(),
                            defaultValue = null
                        )
                    }
                )
            }
        )
    }

    /**
     * Prints the raw JSON literal of the body rather than the parsed query.
     */
    override fun toString(): String {
        return jsonObjectValue.toStringLiteral()
    }
}
