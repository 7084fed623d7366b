/*
 * Wraps a JSON object and renders it as a literal in which the values under the named keys are
 * written bare, as enum values are. Other string values are quoted. Every Value method except
 * toStringLiteral and displayableValue forwards to the wrapped object, so typing, patterns and
 * error snippets behave as they do for the plain object. toStringLiteral walks the entries and
 * recurses into nested objects with the same key set. displayableValue reuses that literal.
 */
package io.ralraro.graphql.internal.value

import io.ktor.http.quote
import io.ralraro.core.ExampleDeclarations
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.TypeDeclaration
import io.ralraro.core.value.Value

/**
 * enumKeys holds bare key names, not paths, so a name listed here also matches the same key inside
 * nested objects.
 */
class EnumObjectValue(val objectValue: JSONObjectValue, val enumKeys: Set<String>) : Value {
    override val httpContentType: String
        get() = objectValue.httpContentType

    override fun deepPattern(): Pattern {
        return objectValue.deepPattern()
    }

    override fun displayableType(): String {
        return objectValue.displayableType()
    }

    override fun exactMatchElseType(): Pattern {
        return objectValue.exactMatchElseType()
    }

    override fun hasDataTemplate(): Boolean {
        return objectValue.hasDataTemplate()
    }

    override fun hasTemplate(): Boolean {
        return objectValue.hasTemplate()
    }

    override fun listOf(valueList: List<Value>): Value {
        return objectValue.listOf(valueList)
    }

    /**
     * This is taken from the wrapped object, not from the literal built by toStringLiteral below.
     */
    override fun toStringValue(): StringValue {
        return objectValue.toStringValue()
    }

    override fun type(): Pattern {
        return objectValue.type()
    }

    override fun typeDeclarationWithKey(
        key: String,
        typeMap: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return objectValue.typeDeclarationWithKey(key, typeMap, exampleDeclarations)
    }

    override fun typeDeclarationWithoutKey(
        key: String,
        typeMap: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return objectValue.typeDeclarationWithoutKey(key, typeMap, exampleDeclarations)
    }

    override fun valueErrorSnippet(): String {
        return objectValue.valueErrorSnippet()
    }

    /**
     * Shows this class's literal, so displayed output keeps enum values unquoted.
     */
    override fun displayableValue(): String {
        return toStringLiteral()
    }

    // Values of enum keys are written bare; other strings are quoted
    override fun toStringLiteral(): String =
        objectValue.jsonObject.entries.joinToString(", ", prefix = "{ ", postfix = " }") { entry ->
            val value = if(enumKeys.contains(entry.key)) {
                // The value's own literal is used as is. For example, status mapped to
                // StringValue("ACTIVE") with status in enumKeys gives status: ACTIVE, while a key
                // not in enumKeys gives status: "ACTIVE".
                entry.value.toStringLiteral()
            } else {
                // Keys are never quoted at any level. Values that fall to the last branch, such as
                // arrays, use their own literal, so objects inside them are not rendered by this
                // class.
                when {
                    // Ordinary strings get quotes, since their literal has none, and escapes.
                    entry.value is StringValue -> entry.value.toStringLiteral().quote()
                    entry.value is JSONObjectValue -> {
                        // Passes the same enumKeys down, so enum keys in the nested object are
                        // also written bare.
                        EnumObjectValue(entry.value as JSONObjectValue, enumKeys).toStringLiteral()
                    }
                    entry.value is NullValue -> "null"
                    else -> entry.value.toStringLiteral()
                }
            }

            "${entry.key}: $value"
        }
}
