/*
 * Holds an argument's pattern together with a nullable default value, printed under the
 * GraphQLArgumentWithDefaultValue label.
 */
package io.ralraro.graphql.contract

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class ArgumentWithDefault(
    val pattern: Pattern,
    val defaultValue: Value?
) {
    override fun toString(): String {
        return "GraphQLArgumentWithDefaultValue(pattern=$pattern, defaultValue=$defaultValue)"
    }
}
