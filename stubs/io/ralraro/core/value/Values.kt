// Stand-in for the outside library's JSON values: parsed example and request data, printed as JSON.
package io.ralraro.core.value

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern

private val jsonWriter = ObjectMapper()

fun quoteJson(text: String): String = jsonWriter.writeValueAsString(text)

interface Value {
    /** The value as JSON text (strings quoted). */
    fun displayableValue(): String

    /** The value as plain text (strings unquoted, objects and lists as JSON). */
    fun toStringLiteral(): String

    fun displayableType(): String

    /** A pattern that accepts only this value. */
    fun exactMatchElseType(): Pattern = ExactValuePattern(this)

    /** The pattern of this value's type, used to describe it in messages. */
    fun type(): Pattern

    fun toStringValue(): StringValue = StringValue(toStringLiteral())
}

data class StringValue(val string: String = "") : Value {
    override fun displayableValue(): String = quoteJson(string)
    override fun toStringLiteral(): String = string
    override fun displayableType(): String = "string"
    override fun type(): Pattern = StringPattern()
    override fun toString(): String = string
}

data class NumberValue(val number: Number) : Value {
    override fun displayableValue(): String = toStringLiteral()
    override fun toStringLiteral(): String = number.toString()
    override fun displayableType(): String = "number"
    override fun type(): Pattern = NumberPattern()
    override fun toString(): String = toStringLiteral()
}

data class BooleanValue(val booleanValue: Boolean) : Value {
    override fun displayableValue(): String = toStringLiteral()
    override fun toStringLiteral(): String = booleanValue.toString()
    override fun displayableType(): String = "boolean"
    override fun type(): Pattern = BooleanPattern()
    override fun toString(): String = toStringLiteral()
}

object NullValue : Value {
    override fun displayableValue(): String = "null"
    override fun toStringLiteral(): String = "null"
    override fun displayableType(): String = "null"
    override fun type(): Pattern = NullPattern
    override fun toString(): String = "null"
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun displayableValue(): String = toStringLiteral()
    override fun toStringLiteral(): String = list.joinToString(",", "[", "]") { it.displayableValue() }
    override fun displayableType(): String = "json array"
    override fun type(): Pattern = ListPattern(list.firstOrNull()?.type() ?: StringPattern())
    override fun toString(): String = toStringLiteral()
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override fun displayableValue(): String = toStringLiteral()
    override fun toStringLiteral(): String =
        jsonObject.entries.joinToString(",", "{", "}") { (key, value) -> "${quoteJson(key)}:${value.displayableValue()}" }
    override fun displayableType(): String = "json object"
    override fun type(): Pattern = JSONObjectPattern(jsonObject.mapValues { it.value.type() })
    override fun toString(): String = toStringLiteral()

    /** Follows a dotted path of keys, e.g. "data.books". */
    fun findFirstChildByPath(path: String): Value? =
        path.split(".").fold(this as Value?) { current, key -> (current as? JSONObjectValue)?.jsonObject?.get(key) }

    /** Finds the first value under the given key at any depth, breadth first. */
    fun findFirstChildByName(name: String): Value? {
        jsonObject[name]?.let { return it }
        return jsonObject.values.asSequence().mapNotNull { child ->
            when (child) {
                is JSONObjectValue -> child.findFirstChildByName(name)
                is JSONArrayValue -> child.list.asSequence().filterIsInstance<JSONObjectValue>().mapNotNull { it.findFirstChildByName(name) }.firstOrNull()
                else -> null
            }
        }.firstOrNull()
    }

    fun getJSONObjectValue(key: String): JSONObjectValue = jsonObject.getValue(key) as JSONObjectValue
}
