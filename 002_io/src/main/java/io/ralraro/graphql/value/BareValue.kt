/*
 * Makes a string behave as an enum-style value: every Value call goes to the wrapped StringValue,
 * except that matching requires this exact value and the type is shown as an enum value.
 */
package io.ralraro.graphql.value

import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class BareValue(val string: StringValue) : Value by string {
    override fun exactMatchElseType(): Pattern {
        return ExactValuePattern(this)
    }

    override fun displayableType(): String {
        return "enum value"
    }

    override fun displayableValue(): String {
        return this.string.toStringLiteral()
    }
}
