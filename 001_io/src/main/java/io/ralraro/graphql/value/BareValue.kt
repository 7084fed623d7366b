/*
 * Wraps a StringValue so that it reports itself as an enum value and gets matched exactly. Every
 * other Value operation, including rendering, type, templates and content type, is forwarded
 * unchanged to the wrapped string. Only displayableType and exactMatchElseType return results of
 * their own, so a BareValue renders and converts exactly as its string does.
 */
package io.ralraro.graphql.value

import io.ralraro.core.ExampleDeclarations
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.TypeDeclaration
import io.ralraro.core.value.Value

/**
 * Because this is a data class, equality and hashing come only from the wrapped StringValue, so
 * two instances wrapping equal strings compare equal.
 */
data class BareValue(val string: StringValue) : Value {
    override fun displayableValue(): String {
        // displayableValue and toStringLiteral give the same text, because both go through the
        // wrapped string's literal form.
        return string.toStringLiteral()
    }

    /**
     * The exact-match pattern is built from this wrapper rather than from the string, so the
     * pattern holds the BareValue itself. type and deepPattern below still return the string's
     * patterns.
     */
    override fun exactMatchElseType(): Pattern {
        return ExactValuePattern(this)
    }

    override fun displayableType(): String {
        return "enum value"
    }

    override fun valueErrorSnippet(): String {
        return string.valueErrorSnippet()
    }

    override fun toStringLiteral(): String {
        return string.toStringLiteral()
    }

    override fun toStringValue(): StringValue {
        return string.toStringValue()
    }

    override fun toUnformattedString(): String {
        return string.toUnformattedString()
    }

    override fun toNativeValue(): Any? {
        return string.toNativeValue()
    }

    override fun type(): Pattern {
        return string.type()
    }

    override fun deepPattern(): Pattern {
        return string.deepPattern()
    }

    override fun typeDeclarationWithoutKey(
        exampleKey: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return string.typeDeclarationWithoutKey(exampleKey, types, exampleDeclarations)
    }

    override fun typeDeclarationWithKey(
        key: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return string.typeDeclarationWithKey(key, types, exampleDeclarations)
    }

    override fun listOf(valueList: List<Value>): Value {
        return string.listOf(valueList)
    }

    override fun hasSupportedTemplate(): Boolean {
        return string.hasSupportedTemplate()
    }

    override fun hasMatcherTemplate(): Boolean {
        return string.hasMatcherTemplate()
    }

    override fun hasPatternTemplate(): Boolean {
        return string.hasPatternTemplate()
    }

    override fun generality(): Int {
        return string.generality()
    }

    override fun specificity(): Int {
        return string.specificity()
    }

    override fun adjustValueForXMLContentType(): Value {
        return string.adjustValueForXMLContentType()
    }

    override fun replace(oldString: String, newString: String): Value {
        return string.replace(oldString, newString)
    }

    override val httpContentType: String
        get() = string.httpContentType
}
