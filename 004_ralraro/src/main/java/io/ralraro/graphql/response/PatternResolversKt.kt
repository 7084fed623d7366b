/*
 * Gives a resolver whose JSON object patterns are wrapped so that generated values keep track of
 * their enum fields.
 */
package io.ralraro.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern

internal fun Resolver.withEnumAwarePatterns(enumPatterns: Map<String, Pattern>): Resolver {
    return this.copy(
        newPatterns = this.newPatterns.mapValues {
            (_, pattern) ->
            if (pattern !is JSONObjectPattern) pattern
            else EnumAwareObjectPattern(
                objectPattern = pattern.pattern.toJsonObjectPattern(),
                enumPatterns = enumPatterns,
            )
        }
    )
}
