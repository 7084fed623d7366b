/*
 * Renders a JSON object as a GraphQL input object literal and acts as that JSON object for
 * everything else. Every member except displayableValue and toStringLiteral forwards to the
 * wrapped JSONObjectValue, so types, patterns and error snippets come from JSON. toStringLiteral
 * walks the entries, writes keys bare, decides per value whether to add quotes, and recurses into
 * nested objects.
 */
package io.ralraro.graphql.value

import io.ralraro.core.ExampleDeclarations
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.TypeDeclaration
import io.ralraro.core.value.Value

/**
 * unquotedKeys is matched by key name at every depth, because nested objects are rebuilt with the
 * same set.
 */
class GraphQLInputObjectValue(
    val jsonObject: JSONObjectValue,
    val unquotedKeys: Set<String>
): Value {
    override val httpContentType: String
        get() = jsonObject.httpContentType

    override fun deepPattern(): Pattern {
        return jsonObject.deepPattern()
    }

    override fun displayableType(): String {
        return jsonObject.displayableType()
    }

    override fun exactMatchElseType(): Pattern {
        return jsonObject.exactMatchElseType()
    }

    override fun generality(): Int {
        return jsonObject.generality()
    }

    override fun hasDataTemplate(): Boolean {
        return jsonObject.hasDataTemplate()
    }

    override fun hasTemplate(): Boolean {
        return jsonObject.hasTemplate()
    }

    override fun listOf(list: List<Value>): Value {
        return jsonObject.listOf(list)
    }

    override fun toStringValue(): StringValue {
        return jsonObject.toStringValue()
    }

    override fun type(): Pattern {
        return jsonObject.type()
    }

    override fun typeDeclarationWithKey(
        keyName: String,
        patterns: Map<String, Pattern>,
        typeAliasMap: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return jsonObject.typeDeclarationWithKey(keyName, patterns, typeAliasMap)
    }

    override fun typeDeclarationWithoutKey(
        keyName: String,
        patterns: Map<String, Pattern>,
        typeAliasMap: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        return jsonObject.typeDeclarationWithoutKey(keyName, patterns, typeAliasMap)
    }

    override fun valueErrorSnippet(): String {
        return jsonObject.valueErrorSnippet()
    }

    /**
     * Shows the GraphQL form, unlike the JSON-based members above.
     */
    override fun displayableValue(): String {
        return this.toStringLiteral()
    }

    /**
     * With no unquotedKeys, {name: "x", role: BareValue ENUM} gives { name: "x", role: ENUM }. A
     * value under an unquoted key, even a nested object, uses its own toStringLiteral and is not
     * re-rendered in GraphQL form. Arrays also use their own toStringLiteral, and an empty object
     * gives "{  }".
     */
    override fun toStringLiteral(): String {
        // Values of keys in unquotedKeys are written as-is; other strings are quoted
        val stringifiedEntries = jsonObject.jsonObject.entries.joinToString(", ") { (key, value) ->
            "$key: ${
                if (key in this.unquotedKeys) {
                    value.toStringLiteral()
                } else when (value) {
                    is StringValue -> "\"${value.toStringLiteral()}\""
                    is JSONObjectValue -> GraphQLInputObjectValue(value, this.unquotedKeys).toStringLiteral()
                    is NullValue -> "null"
                    else -> value.toStringLiteral()
                }
            }"
        }

        return "{ $stringifiedEntries }"
    }
}
