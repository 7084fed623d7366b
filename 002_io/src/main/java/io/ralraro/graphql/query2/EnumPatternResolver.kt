/*
 * Returns a resolver copy whose newPatterns wrap each EnumPattern in BareEnumValuePattern, keeping
 * every key and every other pattern unchanged.
 */
package io.ralraro.graphql.query2

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.graphql.pattern.BareEnumValuePattern

fun Resolver.withEnumPatterns(): Resolver {
    val updatedPatterns = this.newPatterns.mapValues { (_, pattern) ->
        if (pattern is EnumPattern) {
            BareEnumValuePattern(pattern)
        } else {
            pattern
        }
    }
    return this.copy(newPatterns = updatedPatterns)
}
