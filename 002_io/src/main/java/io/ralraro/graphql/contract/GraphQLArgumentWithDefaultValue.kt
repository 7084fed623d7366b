package io.ralraro.graphql.contract

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

/**
 * Represents a GraphQL argument along with its default value.
 *
 * @property pattern The type pattern for the argument.
 * @property defaultValue The default value, if any.
 */
data class GraphQLArgumentWithDefaultValue(
    val pattern: Pattern,
    val defaultValue: Value?,
)
