package io.ralraro.graphql.resolver

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.stub.RequestContext

/**
 * Swaps a plain RequestContext for a GraphQL one built from the same HTTP request; any other
 * context, including null, passes through unchanged.
 */
fun Resolver.withRequestContext(): Resolver =
    copy(
        context =
            when (val current = context) {
                is RequestContext -> GraphQLRequestContext.fromRequest(current.httpRequest)
                else -> current
            },
    )

// Marks every key of each JSON object pattern as optional by suffixing it with "?"
fun Resolver.makeJsonKeysOptional(): Resolver =
    copy(
        newPatterns =
            patterns.mapValues { (_, pattern) ->
                if (pattern is JSONObjectPattern) {
                    // Builds a fresh pattern from the key map alone, so only the keys carry over;
                    // "name" becomes "name?", and a key that is already optional keeps its one "?".
                    JSONObjectPattern(
                        pattern = pattern.pattern.mapKeys { (key, _) -> if (key.endsWith("?")) key else "$key?" },
                    )
                } else {
                    pattern
                }
            },
    )

/**
 * Only top-level JSON object patterns are wrapped; every other pattern keeps its entry under the
 * same name.
 */
fun Resolver.wrapJsonPatterns(): Resolver {
    // mapValues builds a new map, so the receiver's patterns map is not modified and every name is
    // kept.
    return copy(
        newPatterns =
            patterns.mapValues { (_, pattern) ->
                when (pattern) {
                    is JSONObjectPattern -> GraphQLResponseObjectPattern(pattern)
                    else -> pattern
                }
            },
    )
}
