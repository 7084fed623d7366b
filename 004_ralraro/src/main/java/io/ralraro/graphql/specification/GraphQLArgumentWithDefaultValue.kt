/*
 * Pairs an argument's Pattern with an optional default Value, which may be null.
 */
package io.ralraro.graphql.specification

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class GraphQLArgumentWithDefaultValue(val pattern: Pattern, val defaultValue: Value?)
