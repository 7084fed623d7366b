/*
 * Wraps a JSON object pattern so that, under a GraphQL request context, generating and matching
 * follow the request's field selection; without that context both calls go straight to the wrapped
 * pattern. generate checks that the selected names equal the pattern's keys with "?" stripped,
 * rejects misplaced sub-selections, then recurses field by field with each field's own selection
 * set. matches runs the selection match against the query text first, then the wrapped pattern.
 */
package io.ralraro.graphql.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.noContext
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.contract.ObjectTypePattern
import io.ralraro.graphql.fieldmatch.match
import io.ralraro.graphql.query2.GraphQLRequestContext
import io.ralraro.graphql.query2.GraphQLRequestDetails

data class GraphQLResponseObjectPattern(override val pattern: JSONObjectPattern) : Pattern by pattern {
    override fun generate(resolver: Resolver): Value {
        val context = resolver.context as? GraphQLRequestContext ?: return pattern.generate(resolver)
        val selectedFields = context.selectedFields
        val selectedFieldNames = selectedFields.map { it.name }.toSet()
        // Optional keys such as "age?" become "age", so they can be selected by plain name;
        // unselected keys drop out.
        val nonOptionalResponseFieldPatterns = pattern.pattern.mapKeys { (key, _) ->
            key.removeSuffix("?")
        }.filterKeys(selectedFieldNames::contains)

        val selectedFieldsMap = selectedFields.associateBy { it.name }

        // Example: a selection of {id, name} over keys {id, age?} leaves {id}, which is unequal,
        // so generation fails.
        if (nonOptionalResponseFieldPatterns.keys != selectedFieldNames)
            throw ContractException("Fields requested were ${selectedFieldsMap.keys} but fields available are ${pattern.pattern.keys.map { it.removeSuffix("?") }}")

        // An empty selection passes the equality check above (both sets are empty), so it is
        // rejected here.
        if (selectedFieldsMap.isEmpty()) throw ContractException("Fields must be selected on an object")

        val generated = nonOptionalResponseFieldPatterns.mapValues { (key, fieldPattern) ->
            val selectedField = selectedFieldsMap.getValue(key)
            val unwrappedPattern = unwrapPattern(fieldPattern, resolver)

            if (selectedField.selectionSet.isNotEmpty() && isScalar(unwrappedPattern, resolver)) {
                throw ContractException(errorMessage = "Fields selected are ${selectedFieldsMap.keys} but the type on which they are selected (${unwrappedPattern.typeName}) is not an object", breadCrumb = key)
            }

            if (selectedField.selectionSet.isEmpty() && unwrappedPattern is JSONObjectPattern) {
                throw ContractException(
                    errorMessage = "Fields must be selected on an object",
                    breadCrumb = key
                )
            }

            // Each child generates with only its own sub-selection in the context, so a nested
            // response pattern sees just its fields.
            fieldPattern.generate(resolver.copy(context = context.copy(selectedFields = selectedField.selectionSet)))
        }

        return JSONObjectValue(generated)
    }

    /**
     * An AnyPattern counts as scalar when all its non-null options are scalar, or when it has only
     * null options.
     */
    private fun isScalar(pattern: Pattern, resolver: Resolver): Boolean {
        if (pattern is AnyPattern) {
            val nonNullTypes = pattern.pattern.filter { it !is NullPattern }
            if (nonNullTypes.isEmpty()) return true
            return nonNullTypes.all { isScalar(unwrapPattern(it, resolver), resolver) }
        }

        return pattern !is JSONObjectPattern && pattern !is ListPattern
    }

    /**
     * Follows resolvedHop and strips type and response wrappers until the underlying pattern
     * shows.
     */
    private fun unwrapPattern(pattern: Pattern, resolver: Resolver): Pattern {
        return resolvedHop(pattern, resolver).let {
            when (it) {
                is ObjectTypePattern -> unwrapPattern(it.pattern, resolver)
                is GraphQLResponseObjectPattern -> unwrapPattern(it.pattern, resolver)
                else -> it
            }
        }
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData == null) return Result.Failure("Expected data to match but got null")

        val graphQLRequestContext = resolver.context as? GraphQLRequestContext ?: return pattern.matches(sampleData, resolver)
        val details = GraphQLRequestDetails.fromHttpRequest(graphQLRequestContext.httpRequest) ?: return pattern.matches(sampleData, resolver)
        val requestBody = graphQLRequestContext.httpRequest.body as JSONObjectValue
        val query = requestBody.findFirstChildByName("query") ?: throw ContractException("Could not find query in ${requestBody.toStringLiteral()}")
        // The wrapped pattern runs only after the selection match succeeds; noContext makes nested
        // response patterns take their plain fallback instead of repeating this check.
        return match(sampleData, details.selectedFields, resolver, query.toStringLiteral()).ifSuccess {
            pattern.matches(sampleData, resolver.copy(context = noContext))
        }
    }
}
