/*
 * Builds a resolver copy whose pattern map is `newPatterns` with each EnumPattern wrapped in
 * GraphQLEnumPattern.
 */
package io.ralraro.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.EnumPattern

fun Resolver.wrapEnumPatterns(): Resolver {
    val newPatterns = this.newPatterns.mapValues { (_, pattern) ->
        when (pattern) {
            is EnumPattern -> GraphQLEnumPattern(pattern)
            else -> pattern
        }
    }

    return this.copy(patterns = newPatterns)
}
