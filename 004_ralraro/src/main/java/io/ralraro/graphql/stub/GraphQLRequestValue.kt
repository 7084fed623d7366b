/*
 * Turns a JSON request body holding a GraphQL query into a pattern that matches that exact
 * request, and passes every other Value call to the wrapped body. The query text is parsed into
 * selected fields, arguments, operation name and operation type. Arguments become exact-match
 * patterns, and the selection tree becomes nested field patterns.
 */
package io.ralraro.graphql.stub

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.pattern.GraphQLFieldValue
import io.ralraro.graphql.pattern.GraphQLRequestDetails
import io.ralraro.graphql.pattern.GraphQLRequestPattern
import io.ralraro.graphql.specification.GraphQLArgumentWithDefaultValue
import io.ralraro.graphql.specification.GraphQLFieldPattern

class GraphQLRequestValue(val requestBody: JSONObjectValue) : Value by requestBody {
    override fun exactMatchElseType(): Pattern {
        // Without a top-level "query" key there is nothing to parse, so this throws a
        // ContractException.
        val queryValue = requestBody.findFirstChildByPath("query")
            ?: throw ContractException("Expected request body $requestBody to contain top-level key \"query\"")

        val (selectedFields, arguments, operationName, operationType) = GraphQLRequestDetails.from(queryValue.toStringLiteral())

        val graphQLFieldPattern = fieldsPattern(selectedFields)

        // Variables are always left empty. A query that selects no fields yields an empty
        // return-value list rather than one empty object pattern.
        return GraphQLRequestPattern(
            arguments = arguments.jsonObject.mapValues { (_, value): Map.Entry<String, Value> -> value.exactMatchElseType() },
            operationName = operationName,
            operationType = operationType,
            variables = emptyMap(),
            selectedFields = selectedFields,
            returnValuePattern = if (graphQLFieldPattern.pattern.isEmpty()) emptyList() else listOf(graphQLFieldPattern),
        )
    }

    /**
     * Recurses through the selection tree: a field with no sub-selection expects a string, and any
     * other field expects a nested object pattern. For example, user { name } maps user to an
     * object whose name field expects a string. A name repeated in one selection set keeps only
     * its last occurrence, because associate overwrites earlier entries.
     */
    private fun fieldsPattern(fields: List<GraphQLFieldValue>): JSONObjectPattern {
        return JSONObjectPattern(pattern = fields.associate { field ->
            field.name to GraphQLFieldPattern(
                returnValuePattern = when {
                    field.selectionSet.isEmpty() -> StringPattern()
                    else -> fieldsPattern(field.selectionSet)
                },
                arguments = field.arguments.mapValues { GraphQLArgumentWithDefaultValue(type = it.value.exactMatchElseType(), defaultValue = null) }
            )
        })
    }

    override fun toString(): String {
        return requestBody.toStringLiteral()
    }
}
