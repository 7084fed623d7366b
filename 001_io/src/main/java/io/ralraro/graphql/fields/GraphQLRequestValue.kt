/*
 * Wraps a JSON request body and passes all Value behaviour to it except exactMatchElseType and
 * toString. exactMatchElseType reads the query text, parses it, and turns the selected fields into
 * a nested JSONObjectPattern. In that pattern, leaf fields accept any string and arguments must
 * match their given values exactly.
 */
package io.ralraro.graphql.fields

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.contract.GraphQLArgumentWithDefault
import io.ralraro.graphql.contract.GraphQLFieldPattern
import io.ralraro.graphql.resolver.GraphQLFieldValue
import io.ralraro.graphql.resolver.GraphQLRequestDetails
import io.ralraro.graphql.resolver.GraphQLRequestPattern

class GraphQLRequestValue(val body: JSONObjectValue) : Value by body {
    override fun exactMatchElseType(): Pattern {
        // A body without a top-level query key cannot be turned into a pattern, so it fails with a
        // ContractException.
        val queryValue = body.findFirstChildByPath("query")
            ?: throw ContractException("Expected request body $body to contain top-level key \"query\"")

        val requestDetails = GraphQLRequestDetails.parseQuery(queryValue.toStringLiteral())
        val pattern = buildPattern(requestDetails.selectedFields)

        return GraphQLRequestPattern(
            arguments = requestDetails.arguments.jsonObject.mapValues { (_, value) -> value.exactMatchElseType() },
            operationName = requestDetails.operationName,
            operationType = requestDetails.operationType,
            variables = emptyMap(),
            selectedFields = requestDetails.selectedFields,
            pattern = if (pattern.pattern.isEmpty()) emptyList() else listOf(pattern)
        )
    }

    private fun buildPattern(fields: List<GraphQLFieldValue>): JSONObjectPattern {
        return JSONObjectPattern(fields.associate { field ->
            val fieldPattern = if (field.selectionSet.isNotEmpty()) {
                // Fields with sub-selections recurse, so { user { name } } gives user mapped to an
                // object pattern holding name as a string.
                buildPattern(field.selectionSet)
            } else StringPattern()

            field.name to GraphQLFieldPattern(
                fieldPattern,
                field.arguments.mapValues {
                    GraphQLArgumentWithDefault(it.value.exactMatchElseType(), null)
                }
            )
        })
    }

    override fun toString(): String = body.toStringLiteral()
}
