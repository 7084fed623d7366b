/*
 * Wraps a StringValue so that it acts as that string in nearly every Value method, but is shown
 * and matched as an enum value. Most overrides forward straight to the wrapped string.
 * displayableValue, exactMatchElseType and displayableType are answered differently by the wrapper
 * itself.
 */
package io.ralraro.graphql.internal.value

import io.ralraro.core.ExampleDeclarations
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.TypeDeclaration
import io.ralraro.core.value.Value

// A string value displayed without quotes, such as an enum value
data class BareValue(val string: StringValue) : Value {
    override val httpContentType: String
        get() = string.httpContentType

    override fun deepPattern(): Pattern {
        return string.deepPattern()
    }

    override fun hasDataTemplate(): Boolean {
        return string.hasDataTemplate()
    }

    override fun hasTemplate(): Boolean {
        return string.hasTemplate()
    }

    override fun listOf(valueList: List<Value>): Value {
        return string.listOf(valueList)
    }

    override fun toStringLiteral(): String {
        return string.toStringLiteral()
    }

    /**
     * The result comes from the inner string, so the BareValue wrapper is not part of what is
     * returned.
     */
    override fun toStringValue(): StringValue {
        return string.toStringValue()
    }

    override fun type(): Pattern {
        return string.type()
    }

    override fun typeDeclarationWithKey(
        key: String,
        typeMap: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return string.typeDeclarationWithKey(key, typeMap, exampleDeclarations)
    }

    override fun typeDeclarationWithoutKey(
        key: String,
        typeMap: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return string.typeDeclarationWithoutKey(key, typeMap, exampleDeclarations)
    }

    override fun valueErrorSnippet(): String {
        return string.valueErrorSnippet()
    }

    /**
     * Uses the inner string's literal rather than its displayableValue, so the displayed text is
     * the bare string.
     */
    override fun displayableValue(): String {
        return string.toStringLiteral()
    }

    /**
     * The exact pattern holds the wrapper itself. Data class equality also compares the class, so
     * a plain StringValue with the same text is not equal to it.
     */
    override fun exactMatchElseType(): Pattern {
        return ExactValuePattern(this)
    }

    /**
     * A fixed label for messages, whatever the wrapped text is.
     */
    override fun displayableType(): String {
        return "enum value"
    }
}
