/*
 * Wraps a JSON object pattern so that, when the resolver carries a GraphQL request context,
 * generation and matching follow the fields the query selected; without that context both calls
 * fall through to the wrapped pattern. Generation keeps only the selected fields, checks each
 * selection against the field's type, and recurses with the context narrowed to that field.
 * Matching checks the sample against the query's selection first, then against the wrapped
 * pattern.
 */
package io.ralraro.graphql.response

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
import io.ralraro.graphql.contract.FieldPattern
import io.ralraro.graphql.types.QueryMatcher

data class GraphQLResponseObjectPattern(override val pattern: JSONObjectPattern) : Pattern by pattern {
    override fun generate(resolver: Resolver): Value {
        val requestContext = resolver.context as? GraphQLRequestContext
            ?: return pattern.generate(resolver)

        val fields = requestContext.selectedFields
        val fieldNames = fields.map { it.name }.toSet()
        // Optional keys end in "?", so "name?" is compared as "name"; keys that were not selected
        // are dropped.
        val patterns = pattern.pattern.mapKeys { it.key.removeSuffix("?") }.filterKeys { it in fieldNames }
        val fieldsMap = fields.associateBy { it.name }

        // Fails when any selected field has no pattern, e.g. selecting {id, age} against keys {id,
        // name?} leaves {id} and throws.
        if (patterns.keys != fieldNames) {
            throw ContractException("Fields requested were ${fieldsMap.keys} but fields available are ${pattern.pattern.keys.map { it.removeSuffix("?") }}")
        }

        // An empty selection passes the key check above because both sets are empty, so it is
        // rejected here instead.
        if (fields.isEmpty()) {
            throw ContractException("Fields must be selected on an object")
        }

        return JSONObjectValue(patterns.mapValues { (name, pattern) ->
            val field = fieldsMap.getValue(name)
            val unwrappedPattern = unwrapPattern(pattern, resolver)
            val selectionSet = field.selectionSet
            // Selecting subfields on a leaf type, or selecting none on an object, is reported
            // under the field's name as breadcrumb.
            if (selectionSet.isNotEmpty() && unwrappedPattern.isLeafPattern(resolver)) {
                throw ContractException("Fields selected are ${fieldsMap.keys} but the type on which they are selected (${unwrappedPattern.typeName}) is not an object", breadCrumb = name)
            } else if (selectionSet.isEmpty() && unwrappedPattern is JSONObjectPattern) {
                throw ContractException("Fields must be selected on an object", breadCrumb = name)
            }

            // Each child is generated with the context narrowed to its own selection set, so
            // nested objects repeat these checks one level down.
            pattern.generate(resolver.copy(context = requestContext.withSelectedFields(selectedFields = selectionSet)))
        })
    }

    // A pattern on which no fields can be selected; for AnyPattern, every non-null option must be a leaf
    private fun Pattern.isLeafPattern(resolver: Resolver): Boolean =
        when (this) {
            is AnyPattern -> pattern.filterNot { it is NullPattern }.all { unwrapPattern(it, resolver).isLeafPattern(resolver) }
            is JSONObjectPattern -> false
            is ListPattern -> false
            else -> true
        }

    /**
     * Follows resolved references and strips FieldPattern and nested response wrappers until the
     * underlying type used for the leaf and object tests is reached.
     */
    private fun unwrapPattern(pattern: Pattern, resolver: Resolver): Pattern = when(val resolvedPattern = resolvedHop(pattern, resolver)) {
        is FieldPattern -> {
            unwrapPattern(resolvedPattern.basePattern, resolver)
        }

        is GraphQLResponseObjectPattern ->{
            unwrapPattern(resolvedPattern.pattern, resolver)
        }

        else -> resolvedPattern
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData == null) {
            return Result.Failure("Expected data to match but got null")
        }

        val requestContext = resolver.context as? GraphQLRequestContext
            ?: return pattern.matches(sampleData, resolver)
        // When no GraphQL request details can be read from the HTTP request, matching falls back
        // to the plain object pattern.
        val graphQLRequest = GraphQLRequestDetails.fromRequest(requestContext.httpRequest) ?: return pattern.matches(sampleData, resolver)

        // The raw query string from the body is passed to QueryMatcher along with the selected
        // fields.
        val body = requestContext.httpRequest.body as JSONObjectValue
        val query = body.findFirstChildByName("query") ?: throw ContractException("Could not find query in ${body.toStringLiteral()}")

        // The wrapped pattern runs only if the selection check succeeds, and with noContext, so
        // nested response patterns match without selection filtering.
        return QueryMatcher.matchValue(sampleData, graphQLRequest.selectedFields, resolver, query.toStringLiteral()).ifSuccess {
            pattern.matches(sampleData, resolver.copy(context = noContext))
        }
    }
}
