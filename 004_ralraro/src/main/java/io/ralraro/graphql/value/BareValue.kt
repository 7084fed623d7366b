/*
 * Wraps a string so it behaves as a GraphQL enum value: it displays as its string literal, matches
 * only itself exactly, and reports its type as "enum value".
 */
package io.ralraro.graphql.value

import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class BareValue(val string: StringValue) : Value by string {
    override fun displayableValue(): String {
        return string.toStringLiteral()
    }

    override fun exactMatchElseType(): Pattern {
        return ExactValuePattern(this)
    }

    override fun displayableType(): String {
        return "enum value"
    }

}
