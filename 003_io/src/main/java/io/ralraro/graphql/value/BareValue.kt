/*
 * Wraps a StringValue so a GraphQL enum value can be told apart from a quoted string. Most members
 * forward to the wrapped string; displayableType, exactMatchElseType and displayableValue differ.
 * BareValue is not itself a StringValue, so GraphQLInputObjectValue.toStringLiteral skips its
 * quoting branch. It writes BareValue(StringValue("ACTIVE")) as the string's literal with no added
 * quotes, while a plain StringValue is wrapped in quotes.
 */
package io.ralraro.graphql.value

import io.ralraro.core.ExampleDeclarations
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.TypeDeclaration
import io.ralraro.core.value.Value

data class BareValue(val string: StringValue): Value {
    override val httpContentType: String
        get() = string.httpContentType

    override fun deepPattern(): Pattern {
        return string.deepPattern()
    }

    override fun displayableType(): String {
        return "enum value"
    }

    /**
     * The exact pattern holds this wrapper rather than the inner StringValue.
     */
    override fun exactMatchElseType(): Pattern {
        return ExactValuePattern(this)
    }

    override fun generality(): Int {
        return string.generality()
    }

    override fun hasDataTemplate(): Boolean {
        return string.hasDataTemplate()
    }

    override fun hasTemplate(): Boolean {
        return string.hasTemplate()
    }

    override fun listOf(list: List<Value>): Value {
        return string.listOf(list)
    }

    override fun toStringLiteral(): String {
        return string.toStringLiteral()
    }

    override fun toStringValue(): StringValue {
        return string.toStringValue()
    }

    override fun type(): Pattern {
        return string.type()
    }

    override fun typeDeclarationWithKey(
        key: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return string.typeDeclarationWithKey(key, types, exampleDeclarations)
    }

    override fun typeDeclarationWithoutKey(
        key: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return string.typeDeclarationWithoutKey(key, types, exampleDeclarations)
    }

    override fun valueErrorSnippet(): String {
        return string.valueErrorSnippet()
    }

    /**
     * Uses the string's literal, the same text as toStringLiteral, not the string's own
     * displayableValue.
     */
    override fun displayableValue(): String {
        return string.toStringLiteral()
    }
}
