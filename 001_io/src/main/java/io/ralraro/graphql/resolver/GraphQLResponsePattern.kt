/*
 * Checks and generates GraphQL responses of the form {"data": {fieldName: ...}}, with an inner
 * pattern describing the value under that one field. Generation resolves the inner pattern and,
 * for objects or lists of objects, generates with a resolver switched to wrapped JSON patterns and
 * GraphQL-response mode, then places the result under "data". Matching needs a JSON object that
 * has a "data" key. It checks each error's "path" by walking it through the inner pattern with
 * checkErrorPaths and matchErrorPath, matches data.<fieldName> with JSON keys made optional, and
 * merges both results. Most other operations delegate to the inner pattern.
 */
package io.ralraro.graphql.resolver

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

/**
 * fieldName is the key expected under "data" and the required first item of every error path.
 */
data class GraphQLResponsePattern(
    override val pattern: Pattern = EmptyStringPattern,
    override val typeAlias: String? = null,
    override val typeName: String = "",

    private val fieldName: String
) : Pattern {
    /**
     * Only the inner patterns are compared; fieldName plays no part, so two responses for
     * different fields can encompass each other.
     */
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        if (otherPattern !is GraphQLResponsePattern)
            return Result.Failure("Expected a GraphQLResponsePattern, got ${otherPattern.typeName}")

        return pattern.encompasses(otherPattern.pattern, thisResolver, otherResolver, typeStack)
    }

    override fun generate(resolver: Resolver): Value {
        val generatedValue =
            when (val resolved = resolvedHop(pattern, resolver)) {
                is JSONObjectPattern -> GraphQLResponseObjectPattern(resolved).generate(resolver.wrapJsonPatterns().forGraphQLResponse())
                is ListPattern if resolvedHop(resolved.pattern, resolver) is JSONObjectPattern -> {
                    // A list whose items resolve to objects is generated by the list itself under
                    // the switched resolver, not through GraphQLResponseObjectPattern.
                    val resolverWithWrappedJsonPatterns = resolver.wrapJsonPatterns().forGraphQLResponse()
                    resolved.generate(resolverWithWrappedJsonPatterns)
                }
                else -> pattern.generate(resolver)
            }

        // The response is built as text and parsed back, so displayableValue must yield valid
        // JSON. For example, fieldName user with a generated {"id": 1} gives {"data": {"user":
        // {"id": 1}}}.
        val graphQLResponse = "{ \"data\": { ${fieldName.quote()}: ${generatedValue.displayableValue()} } }"
        return parsedJSONObject(graphQLResponse)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return pattern.listOf(valueList, resolver)
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue)
            // A blank literal is reported as "empty string" and a missing value as "null".
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("JSON GraphQL response", sampleData?.toStringLiteral()?.ifBlank { "empty string" } ?: "null"))
        // An object without a "data" key is reported as an error response before any error paths
        // are examined.
        if (isMissingData(sampleData)) return Result.Failure(
            "An error was returned. Check the API response to understand the cause of the error."
        )

        // Error path failures are nested under the "errors" breadcrumb.
        val errorResult = checkErrorPaths(sampleData, resolver).breadCrumb("errors")
        // If the field is absent, the lookup gives null and the inner pattern decides whether that
        // matches.
        val dataValue = sampleData.findFirstChildByPath("data.${fieldName}")
        // Keys are made optional so that a response selecting only some fields still matches.
        val resolverWithWrappedAndOptionalJsonPatterns = resolver.makeJsonKeysOptional().wrapJsonPatterns().forGraphQLResponse()
        val dataResult = pattern.matches(dataValue, resolverWithWrappedAndOptionalJsonPatterns)
        // Both results are merged, so path problems and data mismatches are reported together.
        return Result.fromResults(listOf(errorResult, dataResult))
    }

    // Each error carrying a "path" must start at this field and follow keys that exist in the response pattern
    private fun checkErrorPaths(value: JSONObjectValue, resolver: Resolver): Result {
        // If there is no "errors" entry, or it is not an array, there is nothing to check.
        val errorsArray = value.findFirstChildByPath("errors") as? JSONArrayValue ?: return Result.Success()

        return errorsArray.list.mapIndexedNotNull { index, errorValue ->
            errorValue as JSONObjectValue
            // Errors without a "path" are skipped, but each kept pair holds the error's original
            // array index for messages.
            val errorPath = errorValue.findFirstChildByPath("path") ?: return@mapIndexedNotNull null
            index to (errorPath as JSONArrayValue)
        }.map { (index, errorPath) ->
            val pathItems = errorPath.list.map(Value::toStringLiteral)
            val firstPathItem = pathItems.firstOrNull() ?: return@map Result.Failure("Error at index $index has empty path.")
            if (firstPathItem != fieldName) return@map Result.Failure("Error at index $index does not refer to field $fieldName.")
            // The first item has already been checked against fieldName. For example, path [user,
            // friends, 0, name] walks friends as an object key, 0 as a list index, then name.
            matchErrorPath(index, PairedList(pathItems.drop(1)), pattern, resolver, emptyList())
        }.let(Result::fromResults)
    }

    // Walks the remaining path items through the pattern; a list step consumes only a numeric index, and nullable wrappers are stepped into without consuming an item
    private fun matchErrorPath(
        pathIndex: Int,
        pathItems: PairedList<String>,
        pattern: Pattern,
        resolver: Resolver,
        resolvedPath: List<String>
    ): Result {
        // The message joins the already-matched prefix with the unconsumed items, for example
        // friends.0.bogus.
        fun invalidPathFailure(index: Int, resolvedPath: List<String>, pathItems: PairedList<String>): Result.Failure {
            return Result.Failure(
                "Error at index $index has invalid path '${resolvedPath.plus(pathItems.items).joinToString(".")}'.",
                breadCrumb = "[$index]"
            )
        }

        // Running out of path items means every step matched.
        val currentItem = pathItems.next ?: return Result.Success()
        val (key, nextPathItems) = currentItem

        // A list step consumes the GraphQL path's numeric element index, if there is one, and
        // object keys consume their field name.
        return when (val resolvedPattern = resolvedHop(pattern, resolver)) {
            is ListPattern -> if (key.toIntOrNull() != null) matchErrorPath(pathIndex, nextPathItems, resolvedPattern.pattern, resolver, resolvedPath + key)
                else matchErrorPath(pathIndex, pathItems, resolvedPattern.pattern, resolver, resolvedPath)
            is JSONObjectPattern -> {
                // A key is looked up first as required and then in its optional "key?" form.
                val nextPattern = resolvedPattern.pattern[key] ?: resolvedPattern.pattern["$key?"] ?: return invalidPathFailure(pathIndex, resolvedPath, pathItems)
                matchErrorPath(pathIndex, nextPathItems, nextPattern, resolver, resolvedPath + key)
            }

            is AnyPattern -> resolvedPattern.pattern.firstOrNull { it !is NullPattern }?.let { pattern ->
                matchErrorPath(pathIndex, pathItems, pattern, resolver, resolvedPath)
            } ?: invalidPathFailure(pathIndex, resolvedPath, pathItems)

            else -> invalidPathFailure(pathIndex, resolvedPath, pathItems)
        }
    }

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
        return pattern.negativeBasedOn(row, resolver)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        // Each variant keeps this wrapper's fieldName and alias; only the inner pattern changes.
        return pattern.newBasedOn(resolver).map { copy(pattern = it) }
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        // Each inner variant is wrapped back into this pattern and then in HasValue.
        return pattern.newBasedOn(resolver).map { copy(pattern = it) }.map { HasValue(it) }
    }

    override fun parse(value: String, resolver: Resolver): Value {
        // Parse failures are labelled with the RESPONSE.BODY breadcrumb.
        return attempt(breadCrumb = "RESPONSE.BODY") { pattern.parse(value, resolver) }
    }

    private fun isMissingData(value: JSONObjectValue): Boolean {
        return value.jsonObject.containsKey("data").not()
    }
}
