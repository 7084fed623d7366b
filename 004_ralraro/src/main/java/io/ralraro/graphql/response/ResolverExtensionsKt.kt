/*
 * Each helper returns an adjusted copy of a resolver for GraphQL handling. The context helper
 * turns a plain request context into a GraphQL one built from the same HTTP request. The two
 * pattern-map helpers rewrite only JSONObjectPattern entries: one makes every key optional, and
 * the other wraps the entry as a response object.
 */
package io.ralraro.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.stub.RequestContext

fun Resolver.withRequestContext(): Resolver {
    val newContext = when (val context = this.context) {
        is RequestContext -> GraphQLRequestContext.factory.fromRequest(context.httpRequest)
        else -> context
    }

    return this.copy(context = newContext)
}

fun Resolver.withOptionalKeys(): Resolver {
    val newPatterns = this.patterns.mapValues { (_, pattern) ->
        when (pattern) {
            is JSONObjectPattern -> {
                // A trailing "?" marks a key optional, so "id" becomes "id?".
                val newChildPattern = pattern.pattern.mapKeys { (key, _) ->
                    "$key?"
                }
                JSONObjectPattern(newChildPattern)
            }
            else -> pattern
        }
    }
    return this.copy(patterns = newPatterns)
}

fun Resolver.wrapJsonPatterns(): Resolver {
    val newPatterns = this.patterns.mapValues { (_, pattern) ->
        if (pattern is JSONObjectPattern) {
            GraphQLResponseObjectPattern(pattern)
        } else pattern
    }
    return this.copy(patterns = newPatterns)
}
