/*
 * Copies the resolver, replacing each JSONObjectPattern in newPatterns with a GraphqlObjectPattern
 * and leaving other entries unchanged.
 */
package io.ralraro.graphql.resolver

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern

fun Resolver.withObjectPatterns(patterns: Map<String, Pattern>) =
    this.copy(newPatterns = this.newPatterns.mapValues { (_, pattern) ->
        when (pattern) {
            is JSONObjectPattern -> {
                // The patterns argument, not newPatterns, decides which deferred keys count as
                // required.
                GraphqlObjectPattern(pattern.pattern.toJsonPattern(), patterns)
            }

            else -> pattern
        }
    })
