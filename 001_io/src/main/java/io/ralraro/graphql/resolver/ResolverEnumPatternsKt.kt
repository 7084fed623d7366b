/*
 * Extends Resolver with steps that swap each EnumPattern for a GraphQlEnumPattern wrapper, either
 * alone or after adding object patterns.
 */
package io.ralraro.graphql.resolver

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.Pattern

fun Resolver.wrapEnumPatterns(): Resolver =
    this.copy(
        newPatterns =
            this.newPatterns.mapValues {
                val pattern = it.value
                if (pattern is EnumPattern)
                    GraphQlEnumPattern(pattern)
                else
                    pattern
            }
    )

/**
 * Wrapping runs last, over the resolver that withObjectPatterns returns.
 */
fun Resolver.addPatterns(patterns: Map<String, Pattern>): Resolver = this.withObjectPatterns(patterns).wrapEnumPatterns()
