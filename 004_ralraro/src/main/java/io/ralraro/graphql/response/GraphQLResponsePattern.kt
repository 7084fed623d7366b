/*
 * Describes a GraphQL response as an inner pattern for one field nested under a top-level "data"
 * object. Generation resolves the inner type, generates with a GraphQL-adjusted resolver, and
 * embeds the text under "data" and the field name. Matching rejects non-objects and objects
 * without "data". It then checks `data.<fieldName>` against the inner pattern, using a resolver
 * with optional object keys, a GraphQL request context and wrapped JSON object patterns. The
 * remaining members delegate to the inner pattern.
 */
package io.ralraro.graphql.response

import io.ktor.http.quote
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.EmptyStringPattern
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/**
 * `fieldName` is the single key expected inside "data"; `pattern` describes that key's value.
 */
data class GraphQLResponsePattern(
    override val pattern: Pattern = EmptyStringPattern,
    override val typeAlias: String? = null,
    override val typeName: String = "",
    private val fieldName: String
) : Pattern {

    override fun encompasses(
        other: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return when (other) {
            // Comparison happens only between two response patterns, by their inner patterns.
            !is GraphQLResponsePattern -> Result.Failure("Expected a GraphQLResponsePattern, got ${other.typeName}")
            else -> pattern.encompasses(other.pattern, thisResolver, otherResolver, typeStack)
        }
    }

    override fun generate(resolver: Resolver): Value {
        // Resolves one hop so that a named type can be recognised as an object or list pattern.
        val typePattern = resolvedHop(pattern, resolver)
        val value =
            if(typePattern is JSONObjectPattern) {
                // A bare object type is wrapped so that it is generated as a GraphQL response
                // object.
                GraphQLResponseObjectPattern(typePattern).generate(resolver.withRequestContext().wrapJsonPatterns())
            } else if(typePattern is ListPattern && resolvedHop(typePattern.pattern, resolver) is JSONObjectPattern) {
                // For a list of objects, the list itself is generated, with object patterns
                // wrapped through the resolver.
                typePattern.generate(resolver.withRequestContext().wrapJsonPatterns())
            } else {
                pattern.generate(resolver)
            }.displayableValue()

        // The displayable text is spliced into JSON source and reparsed; for example, field "user"
        // and value {"id":1} give {"data": {"user": {"id":1}}}.
        return parsedJSONObject("{ \"data\": { ${fieldName.quote()}: $value } }")
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return pattern.listOf(valueList, resolver)
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        return when {
            sampleData is JSONObjectValue -> {
                when {
                    // An object without a "data" key counts as an error response, whatever else it
                    // contains.
                    sampleData.isErrorResponse() -> Result.Failure("An error was returned. Check the API response to understand the cause of the error.")
                    else -> {
                        val dataForInnerPattern =
                            sampleData.findFirstChildByPath("data.${fieldName}")
                        // Marks every object key optional, converts the request context, then
                        // wraps object patterns, in that order.
                        val resolverForInnerPattern = resolver.withOptionalKeys().withRequestContext().wrapJsonPatterns()

                        pattern.matches(dataForInnerPattern, resolverForInnerPattern)
                    }
                }
            }
            else -> Result.Failure(
                resolver.mismatchMessages.mismatchMessage(
                    "JSON GraphQL response",
                    (sampleData?.toStringLiteral() ?: "null")
                        .let { string -> if (string.isBlank()) "empty string" else string })
            )
        }
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        // Negatives come straight from the inner pattern and are not rewrapped as response
        // patterns.
        return pattern.negativeBasedOn(row, resolver)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return pattern.newBasedOn(resolver).map { newPattern ->
            this.copy(pattern = newPattern)
        }
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        // Each variant keeps this field name and is wrapped in HasValue.
        return pattern.newBasedOn(resolver).map { newPattern ->
            this.copy(pattern = newPattern)
        }.map { HasValue(it) }
    }

    override fun parse(value: String, resolver: Resolver): Value {
        return pattern.parse(value, resolver)
    }

    private fun JSONObjectValue.isErrorResponse(): Boolean {
        // Only the presence of "data" is checked; an "errors" key alone does not decide the
        // result.
        return this.jsonObject.containsKey("data").not()
    }
}
