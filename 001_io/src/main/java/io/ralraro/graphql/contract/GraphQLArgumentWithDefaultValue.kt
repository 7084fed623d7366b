/*
 * Pairs an argument's pattern with an optional default value, which may be null.
 */
package io.ralraro.graphql.contract

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class GraphQLArgumentWithDefaultValue(
    val pattern: Pattern,
    val defaultValue: Value?
)
