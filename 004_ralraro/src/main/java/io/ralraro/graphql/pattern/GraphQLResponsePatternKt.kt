/*
 * Resolver helpers used by GraphQLResponsePattern, each returning a copy of the resolver with one
 * change. One replaces a RequestContext with a GraphQLRequestContext built from that context's
 * HTTP request. The other two rewrite only the JSONObjectPattern entries of the resolver's
 * patterns, leaving every other pattern unchanged.
 */
@file:JvmName("GraphQLResponsePatternKt")

package io.ralraro.graphql.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.stub.RequestContext

internal fun Resolver.withGraphQLRequestContext(): Resolver {
    return this.copy(
        context = when (val context = this.context) {
            is RequestContext -> GraphQLRequestContext.fromRequest(context.httpRequest)
            else -> context
        }
    )
}

// Makes every key of the object patterns optional
internal fun Resolver.withOptionalObjectKeys(): Resolver {
    return this.copy(newPatterns = this.patterns.mapValues { (_, pattern) ->
        when (pattern) {
            is JSONObjectPattern -> {
                // For example, keys name and id become name? and id?; only the keys of each stored
                // pattern itself are renamed.
                JSONObjectPattern(pattern.pattern.mapKeys { (key, _) -> "$key?" })
            }

            else -> pattern
        }
    })
}

internal fun Resolver.withObjectPatterns(): Resolver {
    val newPatterns = patterns.mapValues { (_, pattern) ->
        when (pattern) {
            is JSONObjectPattern -> GraphQLResponseObjectPattern(pattern)
            else -> pattern
        }
    }

    return copy(newPatterns = newPatterns)
}
