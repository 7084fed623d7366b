/*
 * Wraps a JSON object pattern so that, when the resolver carries a GraphQL request context,
 * generating and matching follow the fields the query selected. Generation keeps only the selected
 * properties and checks whether each property's type can hold a sub-selection. It then recurses
 * with the context narrowed to that field's own selection set. Matching first checks the sample
 * against the query's field selection, then runs the plain object match with the context removed.
 * Without a GraphQL context, both paths use the wrapped pattern directly.
 */
package io.ralraro.graphql.resolver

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
import io.ralraro.graphql.contract.GraphQLFieldPattern
import io.ralraro.graphql.fields.FieldSelectionValidator

data class GraphQLResponseObjectPattern(override val pattern: JSONObjectPattern) : Pattern by pattern {
    override fun generate(resolver: Resolver): Value {
        val context = resolver.context
        if (context !is GraphQLRequestContext) {
            return pattern.generate(resolver)
        }

        val selectedFields = context.selectedFields
        val requestedNames = selectedFields.map { it.name }.toSet()
        // Optional keys end in "?", so the suffix is stripped before comparing with requested
        // names; pattern keys {id, name?} with selection {name} give {name}.
        val patternProperties = pattern.pattern
            .mapKeys { (key, _) -> key.removeSuffix("?") }
            .filterKeys { it in requestedNames }
        val requestedFields = selectedFields.associateBy { it.name }

        // A requested name with no property in the pattern leaves the key sets unequal; selecting
        // {id, age} against {id, name?} keeps only {id} and throws.
        if (patternProperties.keys != requestedNames) {
            throw ContractException("Fields requested were ${requestedFields.keys} but fields available are ${pattern.pattern.keys.map { it.removeSuffix("?") }}")
        }

        // An empty selection passes the check above because both sets are empty, so it is rejected
        // here.
        if (requestedFields.isEmpty()) {
            throw ContractException("Fields must be selected on an object")
        }

        return patternProperties.mapValues { entry ->
            val selectedField = requestedFields.getValue(entry.key)
            val resolvedPattern = resolvePattern(entry.value, resolver)

            if (selectedField.selectionSet.isNotEmpty() && isScalarPattern(resolvedPattern, resolver)) {
                throw ContractException("Fields selected are ${requestedFields.keys} but the type on which they are selected (${resolvedPattern.typeName}) is not an object", breadCrumb = entry.key)
            }

            if (selectedField.selectionSet.isEmpty() && resolvedPattern is JSONObjectPattern) {
                throw ContractException("Fields must be selected on an object", breadCrumb = entry.key)
            }

            // Each child is generated with the context narrowed to its own sub-selection, so
            // nested objects see only their own selected fields.
            entry.value.generate(resolver = resolver.copy(context = context.copy(selectedFields = selectedField.selectionSet)))
        }.let(::JSONObjectValue)
    }

    // True when the pattern (ignoring null options) cannot carry a selection of fields
    private fun isScalarPattern(pattern: Pattern, resolver: Resolver): Boolean {
        if (pattern is AnyPattern) {
            val nonNullOptions = pattern.pattern.filterNot { it is NullPattern }
            // A union made only of null options has nothing to select into, so it counts as
            // scalar.
            if (nonNullOptions.isEmpty()) {
                return true
            }
            return nonNullOptions.all { option -> isScalarPattern(resolvePattern(option, resolver), resolver) }
        }
        return pattern !is JSONObjectPattern && pattern !is ListPattern
    }

    // Unwraps deferred patterns and GraphQL wrappers down to the underlying pattern
    private fun resolvePattern(pattern: Pattern, resolver: Resolver): Pattern {
        // GraphQL field wrappers and nested response wrappers are peeled off recursively so the
        // checks above see the underlying type.
        val deepPattern = resolvedHop(pattern, resolver)
        return when (deepPattern) {
            is GraphQLFieldPattern -> resolvePattern(deepPattern.wrappedPattern, resolver)
            is GraphQLResponseObjectPattern -> resolvePattern(deepPattern.pattern, resolver)
            else -> deepPattern
        }
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData == null) {
            return Result.Failure("Expected data to match but got null")
        }

        val context = resolver.context as? GraphQLRequestContext ?: return pattern.matches(sampleData, resolver)

        val httpRequest = context.httpRequest
        val requestDetails = GraphQLRequestDetails.fromRequest(httpRequest) ?: return pattern.matches(sampleData, resolver)

        val requestBody = httpRequest.body as JSONObjectValue
        val queryString = requestBody.findFirstChildByName("query") ?: throw ContractException("Could not find query in ${requestBody.toStringLiteral()}")

        val fields = requestDetails.selectedFields

        // The field selection is validated against the raw query text first; the structural match
        // then runs without context, so nested wrappers use their plain patterns.
        return FieldSelectionValidator.validateValue(sampleData, fields, resolver, queryString.toStringLiteral()).ifSuccess {
            pattern.matches(sampleData, resolver.copy(context = noContext))
        }
    }
}
