/*
 * Returns a resolver copy in which every EnumPattern among newPatterns is wrapped in a
 * BareEnumValuePattern, while all other patterns stay as they are.
 */
@file:JvmName("ResolverKt")

package io.ralraro.graphql.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.Pattern

fun Resolver.wrapEnumPatternsInBareEnumValuePatterns(): Resolver {
    return this.copy(newPatterns = this.newPatterns.mapValues { (_, pattern) ->
        when (pattern) {
            is EnumPattern -> BareEnumValuePattern(pattern)
            else -> pattern
        }
    })
}
