/*
 * Wraps a pattern for one GraphQL field so responses are handled inside a { "data": { field: ... }
 * } envelope. Generation builds the inner value from the wrapped pattern, then nests it under data
 * and fieldName. Matching requires a JSON object with a data key, takes the value at
 * data.<fieldName> and checks it against the wrapped pattern. Both paths first adjust the
 * resolver: object patterns become GraphQLResponseObjectPattern and a request context becomes a
 * GraphQL one. Most other operations delegate to the wrapped pattern, and newBasedOn rewraps each
 * variant.
 */
package io.ralraro.graphql.pattern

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

data class GraphQLResponsePattern (override val pattern: Pattern = EmptyStringPattern, override val typeAlias: String? = null, override val typeName: String = "", val fieldName: String): Pattern {
    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        // Only another GraphQLResponsePattern is accepted, and only the wrapped patterns are
        // compared; fieldName plays no part.
        if(otherPattern !is GraphQLResponsePattern)
            return Result.Failure("Expected a GraphQLResponsePattern, got ${otherPattern.typeName}")

        return pattern.encompasses(otherPattern.pattern, thisResolver, otherResolver, typeStack)
    }

    override fun generate(resolver: Resolver): Value {
        // resolvedHop resolves the pattern one step so the branch can tell a plain object, a list
        // of objects and anything else apart.
        return when (val resolvedPattern = resolvedHop(this.pattern, resolver)) {
            is JSONObjectPattern -> {
                // A plain object is generated through GraphQLResponseObjectPattern, using a
                // resolver whose own object patterns are swapped the same way.
                resolver.withObjectPatterns()
                    .withGraphQLRequestContext()
                    .let(GraphQLResponseObjectPattern(resolvedPattern)::generate)
            }

            is ListPattern -> when {
                (resolvedHop(resolvedPattern.pattern, resolver) is JSONObjectPattern) -> {
                    // For a list whose element resolves to an object, the list pattern generates
                    // its own items, but through a resolver in which every stored
                    // JSONObjectPattern has been replaced by GraphQLResponseObjectPattern.
                    resolver.withObjectPatterns()
                        .withGraphQLRequestContext()
                        .let(resolvedPattern::generate)
                }

                else -> pattern.generate(resolver)
            }

            else -> pattern.generate(resolver)
        }.let { pattern ->
            // The generated value is wrapped in a GraphQL response envelope under the field name
            parsedJSONObject("""{ "data": { ${fieldName.quote()}: ${pattern.displayableValue()} } }""")
        }
    }

    override fun listOf(
        valueList: List<Value>,
        resolver: Resolver
    ): Value {
        return pattern.listOf(valueList, resolver)
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        // Anything other than a JSON object fails; null is reported as "null" and a blank literal
        // as "empty string".
        if(sampleData !is JSONObjectValue)
            return Result.Failure(
                resolver.mismatchMessages.mismatchMessage(
                    "JSON GraphQL response",
                    (sampleData?.toStringLiteral() ?: "null").ifBlank { "empty string" }
                )
            )

        // A body without a data key, for example {"errors": [...]}, is treated as an error
        // response.
        if (isErrorResponse(sampleData))
            return Result.Failure("An error was returned. Check the API response to understand the cause of the error.")

        // For fieldName "user" this reads the value at data.user.
        val value = sampleData.findFirstChildByPath("data.${fieldName}")

        // Keys are made optional before objects are wrapped; withObjectPatterns only replaces
        // JSONObjectPattern entries, so reversing the order would leave the wrapped objects with
        // their keys unchanged.
        return pattern.matches(
            value,
            resolver.withOptionalObjectKeys().withObjectPatterns().withGraphQLRequestContext()
        )
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        return pattern.negativeBasedOn(row, resolver)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        // Each variant of the wrapped pattern is rewrapped with copy, keeping fieldName and the
        // type names.
        return pattern.newBasedOn(resolver).map {
            copy(pattern = it)
        }
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        // Builds the same variants as the resolver-only overload and wraps each one in HasValue.
        return pattern.newBasedOn(resolver).map {
            copy(pattern = it)
        }.map {
            HasValue(it)
        }
    }

    override fun parse(value: String, resolver: Resolver): Value {
        return pattern.parse(value, resolver)
    }

    /**
     * The only test is whether the data key is present; the contents of data are not inspected.
     */
    private fun isErrorResponse(value: JSONObjectValue): Boolean {
        return !value.jsonObject.containsKey("data")
    }
}
