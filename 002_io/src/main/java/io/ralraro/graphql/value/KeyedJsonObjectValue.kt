/*
 * Renders a JSON object in GraphQL argument style with bare keys and type-dependent quoting of
 * values. All other Value behaviour goes to the wrapped object.
 */
package io.ralraro.graphql.value

import io.ktor.http.quote
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class KeyedJsonObjectValue(val objectValue: JSONObjectValue, val unmaskedKeys: Set<String>) : Value by objectValue {
    override fun displayableValue(): String {
        return toStringLiteral()
    }

    /**
     * Nested objects are wrapped again with the same unmaskedKeys, so a listed key skips quoting
     * at any depth. String values of other keys are quoted with ktor's quote.
     */
    override fun toStringLiteral(): String {
        return "{ " + objectValue.jsonObject.entries.joinToString(separator = ", ") {
            // Keys are written without quotes, and an empty object renders as "{  }" because the
            // joined string is empty.
            val key = it.key
            // Values of unmasked keys are written as-is, without quoting
            val value =
                if (unmaskedKeys.contains(it.key)) it.value.toStringLiteral()
                else when(val value = it.value) {
                    is StringValue -> it.value.toStringLiteral().quote()
                    is JSONObjectValue -> KeyedJsonObjectValue(value, unmaskedKeys).toStringLiteral()
                    is NullValue -> "null"
                    else -> it.value.toStringLiteral()
                }

            "$key: ${value}"
        } + " }"
    }
}
