/*
 * Renders a JSON object as brace-wrapped text with unquoted field names. Values under the names in
 * keys are written through their own literal form, and the rest are formatted by formatValue. Only
 * displayableValue and toStringLiteral use this rendering; every other Value member, including
 * toStringValue and toUnformattedString, forwards to the wrapped JSONObjectValue. formatValue
 * recurses into arrays and nested objects, wrapping each nested object in a new
 * KeyedJsonObjectValue with the same keys, so the same names get special treatment at every depth.
 */
package io.ralraro.graphql.value

import io.ktor.http.quote
import io.ralraro.core.ExampleDeclarations
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.TypeDeclaration
import io.ralraro.core.value.Value

/**
 * keys is compared only against field names. Array elements have no name, so each element of an
 * array reached through formatValue is formatted whatever keys holds.
 */
class KeyedJsonObjectValue(
    val jsonObjectValue: JSONObjectValue,
    val keys: Set<String>
) : Value {
    override fun displayableValue(): String {
        return this.toStringLiteral()
    }

    // Values of entries whose key is in keys are rendered as their plain literal, others via formatValue
    override fun toStringLiteral(): String {
        // Entries are written in the map's iteration order. For fields status and name with keys
        // {status}, status is written via its own toStringLiteral, while name goes through
        // formatValue and comes out quoted, as name: "x". An empty object yields the two braces
        // with two spaces between them.
        val content = jsonObjectValue.jsonObject.entries.joinToString(", ") {
            "${it.key}: ${ if(keys.contains(it.key)) it.value.toStringLiteral() else formatValue(it.value)}"
         }
        return "{ " + content + " }"
    }

    fun formatValue(value: Value): String {
        // A StringValue goes through ktor's quote, which adds surrounding double quotes and
        // escapes the text. A NullValue becomes the bare word null, and any other value falls back
        // to its own toStringLiteral.
        return when(value) {
            is StringValue -> value.toStringLiteral().quote()
            is JSONArrayValue -> value.list.joinToString(", ", "[", "]") { formatValue(it) }
            is JSONObjectValue -> KeyedJsonObjectValue(value, keys).toStringLiteral()
            is NullValue -> "null"
            else -> value.toStringLiteral()
        }
    }

    override fun valueErrorSnippet(): String {
        return jsonObjectValue.valueErrorSnippet()
    }

    override fun toStringValue(): StringValue {
        return jsonObjectValue.toStringValue()
    }

    override fun toUnformattedString(): String {
        return jsonObjectValue.toUnformattedString()
    }

    override fun toNativeValue(): Any? {
        return jsonObjectValue.toNativeValue()
    }

    override fun displayableType(): String {
        return jsonObjectValue.displayableType()
    }

    override fun exactMatchElseType(): Pattern {
        return jsonObjectValue.exactMatchElseType()
    }

    override fun type(): Pattern {
        return jsonObjectValue.type()
    }

    override fun deepPattern(): Pattern {
        return jsonObjectValue.deepPattern()
    }

    override fun typeDeclarationWithoutKey(
        exampleKey: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return jsonObjectValue.typeDeclarationWithoutKey(exampleKey, types, exampleDeclarations)
    }

    override fun typeDeclarationWithKey(
        key: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return jsonObjectValue.typeDeclarationWithKey(key, types, exampleDeclarations)
    }

    override fun listOf(valueList: List<Value>): Value {
        return jsonObjectValue.listOf(valueList)
    }

    override fun hasSupportedTemplate(): Boolean {
        return jsonObjectValue.hasSupportedTemplate()
    }

    override fun hasMatcherTemplate(): Boolean {
        return jsonObjectValue.hasMatcherTemplate()
    }

    override fun hasPatternTemplate(): Boolean {
        return jsonObjectValue.hasPatternTemplate()
    }

    override fun generality(): Int {
        return jsonObjectValue.generality()
    }

    override fun specificity(): Int {
        return jsonObjectValue.specificity()
    }

    override fun adjustValueForXMLContentType(): Value {
        return jsonObjectValue.adjustValueForXMLContentType()
    }

    override fun replace(oldString: String, newString: String): Value {
        return jsonObjectValue.replace(oldString, newString)
    }

    override val httpContentType: String
        get() = jsonObjectValue.httpContentType
}
