/*
 * Checks and builds GraphQL response bodies: a JSON object whose "data" object holds one entry
 * keyed by fieldName, with an inner pattern describing that entry's value. Matching combines a
 * check of every path-bearing entry in "errors" with the inner pattern's match of
 * data.<fieldName>, so failures from both are reported together. Error paths are validated by
 * walking their segments down the inner pattern through list, object and any-of patterns.
 * Generation builds the inner value and wraps it in the data envelope, while listOf,
 * negativeBasedOn and parse hand off to the inner pattern.
 */
package io.ralraro.graphql.query2

import io.ktor.http.quote
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.EmptyStringPattern
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.attempt
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.pattern.GraphQLResponseObjectPattern

data class GraphQLResponsePattern(
    override val pattern: Pattern = EmptyStringPattern,
    override val typeAlias: String? = null,
    override val typeName: String = "",
    private val fieldName: String
) : Pattern {
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        // Only the inner patterns are compared, so two wrappers with different field names can
        // still encompass each other.
        if (otherPattern is GraphQLResponsePattern)
            return pattern.encompasses(otherPattern.pattern, thisResolver, otherResolver, typeStack)

        return Result.Failure("Expected a GraphQLResponsePattern, got " + otherPattern.typeName)
    }

    override fun generate(resolver: Resolver): Value {
        val resolvedPattern = resolvedHop(pattern, resolver)
        // Objects, and lists whose element resolves to an object, are generated with request
        // context and JSON object pattern settings applied. Everything else uses the caller's
        // resolver.
        val patternValue = when (resolvedPattern) {
            is JSONObjectPattern -> {
                val qualifiedNestedResolver = resolver.applyRequestContext().applyJsonObjectPatterns()
                GraphQLResponseObjectPattern(resolvedPattern).generate(qualifiedNestedResolver)
            }
            is ListPattern ->
                if (resolvedHop(resolvedPattern.pattern, resolver) is JSONObjectPattern)
                    resolvedPattern.generate(resolver.applyRequestContext().applyJsonObjectPatterns())
                else
                    pattern.generate(resolver)
            else -> pattern.generate(resolver)
        }

        // The value is spliced in as text and reparsed. For example, fieldName user with generated
        // {"id": 1} yields {"data": {"user": {"id": 1}}}.
        return parsedJSONObject("{ \"data\": { ${fieldName.quote()}: ${patternValue.displayableValue()} } }")
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return pattern.listOf(valueList, resolver)
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue)
            // Null is reported as "null" and a blank literal as "empty string".
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("JSON GraphQL response", (sampleData?.toStringLiteral() ?: "null").ifBlank { "empty string" }))

        if (sampleData.lacksDataField())
            // A missing "data" key fails at once, before any errors are inspected.
            return Result.Failure("An error was returned. Check the API response to understand the cause of the error.")

        // Error checks use the caller's resolver; only the data match below gets the qualified
        // one.
        val errorResult = collectErrorResults(sampleData, resolver).breadCrumb("errors")
        // This is null when the field is absent, and the inner pattern decides whether that
        // matches.
        val dataFieldValue = sampleData.findFirstChildByPath("data.$fieldName")
        val qualifiedResolver = resolver.applyOptionalKeys().applyRequestContext().applyJsonObjectPatterns()

        return Result.fromResults (
            listOf(errorResult, pattern.matches(dataFieldValue, qualifiedResolver))
        )
    }

    private fun collectErrorResults(
        sampleData: JSONObjectValue,
        resolver: Resolver
    ) : Result {
        // No "errors" key, or a non-array value there, counts as success.
        val errorArray = sampleData.findFirstChildByPath("errors") as? JSONArrayValue ?: return Result.Success()
        // An element that is not an object makes this cast throw.
        val errors = errorArray.list.map { it as JSONObjectValue }

        // Errors without a "path" key are skipped, but each one keeps its position in the original
        // array for messages.
        val invalidGraphQLErrorResults = errors.mapIndexedNotNull { index, error ->
            error.findFirstChildByPath("path")?.let { pathValue -> index to (pathValue as JSONArrayValue) }
        }.map { (index, pathValue) ->
            val path = pathValue.list.map { pathItem -> pathItem.toStringLiteral() }
            // The first segment must name this field. The rest is walked from the inner pattern,
            // so ["user", "friends", "0", "name"] walks friends, then 0, then name.
            val header = path.firstOrNull()

            when {
                header == null -> Result.Failure("Error at index $index has empty path.")
                header != fieldName -> Result.Failure("Error at index $index does not refer to field $fieldName.")
                else -> matchErrorPath(index, ListCursor(path.drop(1)), pattern, resolver, emptyList())
            }
        }

        return Result.fromResults(invalidGraphQLErrorResults)
    }

    // Walks the remaining error path segments through the pattern, failing on the first segment it cannot follow
    private fun matchErrorPath(
        index: Int,
        cursor: ListCursor<String>, pattern: Pattern,
        resolver: Resolver,
        basePath: List<String>
    ): Result {
        // An exhausted cursor means every segment was followed.
        val (head, tail) = cursor.next ?: return Result.Success()
        val resolvedPattern = resolvedHop(pattern, resolver)

        // A non-numeric segment under a list is not consumed and is retried against the element
        // pattern.
        return when(resolvedPattern) {
            // A numeric segment is the element index of the list, so it is consumed here.
            is ListPattern -> if (head.toIntOrNull() != null) matchErrorPath(index, tail, resolvedPattern.pattern, resolver, basePath.plus(head))
                else matchErrorPath(index, cursor, resolvedPattern.pattern, resolver, basePath)
            is JSONObjectPattern -> {
                // A key is found either as written or with a trailing "?".
                val matchingChild = resolvedPattern.pattern[head] ?: resolvedPattern.pattern["$head?"] ?: return invalidPathFailure(index, basePath, cursor)
                matchErrorPath(index, tail, matchingChild, resolver, basePath.plus(head))
            }
            is AnyPattern -> {
                // The first non-null alternative is followed without consuming the segment.
                val matchingChild = resolvedPattern.pattern.firstOrNull { child -> child !is NullPattern } ?: return invalidPathFailure(index, basePath, cursor)
                matchErrorPath(index, cursor, matchingChild, resolver, basePath)
            }
            else -> invalidPathFailure(index, basePath, cursor)
        }
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration,
    ): Sequence<ReturnValue<Pattern>> {
        // The inner pattern's negative variants are returned without the response wrapper.
        return pattern.negativeBasedOn(row, resolver)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return pattern.newBasedOn(resolver).map { this.copy(pattern = it) }
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        // The row is not used, and each variant keeps this field name.
        return pattern.newBasedOn(resolver).map { this.copy(pattern = it) }.map { HasValue(it) }
    }

    override fun parse(value: String, resolver: Resolver): Value {
        // Parse failures are tagged with the RESPONSE.BODY breadcrumb.
        return attempt(breadCrumb = "RESPONSE.BODY") { pattern.parse(value, resolver) }
    }

    private fun JSONObjectValue.lacksDataField(): Boolean {
        return !jsonObject.containsKey("data")
    }

    /**
     * The reported path joins the consumed segments and the cursor's items, so base [friends] with
     * remaining [nickname] gives 'friends.nickname'.
     */
    companion object {
        /**
         * The breadcrumb is the index of the error in the errors array.
         */
        private fun invalidPathFailure(index: Int, path: List<String>, cursor: ListCursor<String>): Result.Failure =
            Result.Failure("Error at index $index has invalid path '${(path + cursor.items).joinToString(".")}'.", breadCrumb = "[$index]")
    }
}
