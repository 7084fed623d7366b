/*
 * Wraps a JSON request body so that every Value member goes to the delegate, except that
 * exactMatchElseType reads the body's "query" text as a GraphQL operation. The parsed operation
 * name and type, its arguments and its selected fields become a GraphQLRequestPattern with no
 * headers. toString prints the delegate's literal form.
 */
package io.ralraro.graphql.types

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.contract.ArgumentWithDefault
import io.ralraro.graphql.contract.FieldPattern
import io.ralraro.graphql.response.GraphQLFieldValue
import io.ralraro.graphql.response.GraphQLRequestDetails
import io.ralraro.graphql.response.GraphQLRequestPattern

class GraphQLJsonValue(val delegate: JSONObjectValue) : Value by delegate {
    override fun exactMatchElseType(): Pattern {
        val query = (delegate.findFirstChildByPath("query") ?: throw ContractException("Expected request body $delegate to contain top-level key \"query\""))
        val graphQLDetails = GraphQLRequestDetails.parse(query.toStringLiteral())
        val selectedFields = graphQLDetails.selectedFields

        // A query selecting no fields yields an empty list rather than an empty object pattern.
        val objectPatterns = selectedFields.toObjectPattern().let { if (it.pattern.isEmpty()) emptyList() else listOf(it) }

        // Each argument value supplies its own exact pattern through exactMatchElseType.
        val arguments = graphQLDetails.arguments.jsonObject.mapValues { (_, value) -> value.exactMatchElseType() }

        return GraphQLRequestPattern(
            variables = arguments,
            graphQLOperationName = graphQLDetails.operationName,
            graphQLOperationType = graphQLDetails.operationType,
            headers = emptyMap(),
            selectedFieldTypes = selectedFields,
            jsonPatterns = objectPatterns
        )
    }

    /**
     * Recursion follows the selection set, so "{ user { id } }" maps user to a FieldPattern over
     * an object pattern whose id is a StringPattern. Field arguments are wrapped with a null
     * default.
     */
    private fun List<GraphQLFieldValue>.toObjectPattern(): JSONObjectPattern {
        return this.associate { fieldValue ->
            val selectedFieldPattern = FieldPattern(
                pattern = if (fieldValue.selectionSet.isNotEmpty()) fieldValue.selectionSet.toObjectPattern() else StringPattern(),
                arguments = fieldValue.arguments.mapValues { (_, value) -> ArgumentWithDefault(value.exactMatchElseType(), null) }
            )
            // associate keeps the last entry when a field name repeats.
            fieldValue.name to selectedFieldPattern
        }.let {
            JSONObjectPattern(it)
        }
    }

    override fun toString(): String {
        return delegate.toStringLiteral()
    }
}
