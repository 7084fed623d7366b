/*
 * Resolver extensions that each return a changed copy: one swaps an HTTP RequestContext for a
 * GraphQLRequestContext, and two rebuild newPatterns from patterns, wrapping JSONObjectPatterns or
 * appending "?" to their keys.
 */
package io.ralraro.graphql.query2

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.graphql.pattern.GraphQLResponseObjectPattern
import io.ralraro.stub.RequestContext

fun Resolver.applyRequestContext(): Resolver {
    val requestContext = this.context
    // Only a RequestContext is converted; any other context passes through unchanged.
    val updatedContext = when (requestContext) {
        is RequestContext -> GraphQLRequestContext.fromRequest(requestContext.httpRequest)
        else -> requestContext
    }

    return this.copy(
        context = updatedContext
    )
}

fun Resolver.applyJsonObjectPatterns(): Resolver {
    val patternsWithKeys = this.patterns.mapValues { (_, pattern) ->
        if (pattern is JSONObjectPattern) {
            // JSONObjectPattern entries are wrapped in GraphQLResponseObjectPattern; every other pattern
            // keeps its key and value.
            GraphQLResponseObjectPattern(pattern)
        } else {
            pattern
        }
    }

    // Built from patterns, not newPatterns, so it replaces whatever applyOptionalKeys stored
    // there, and vice versa.
    return this.copy(
        newPatterns = patternsWithKeys
    )
}

fun Resolver.applyOptionalKeys(): Resolver {
    val updatedPatterns = this.patterns.mapValues { (_, pattern) ->
        if (pattern is JSONObjectPattern) {
            // E.g. keys "id" and "name" become "id?" and "name?", with values unchanged.
            JSONObjectPattern(
                pattern = pattern.pattern.mapKeys { (key, _) -> "$key?" }
            )
        } else {
            pattern
        }
    }

    return this.copy(newPatterns = updatedPatterns)
}
