/*
 * Renders a JSON object in GraphQL input-object syntax, such as { a: "x", b: RED }. All other
 * Value behaviour passes to the wrapped object.
 */
package io.ralraro.graphql.value

import io.ktor.http.quote
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class GraphQLObjectValue(val jsonObjectValue: JSONObjectValue, val enumKeys: Set<String>) : Value by jsonObjectValue {
    override fun displayableValue(): String {
        return toStringLiteral()
    }

    /**
     * The enumKeys check comes before the type checks, so those keys print unquoted even when they
     * hold strings. Nested objects reuse the same set at every depth.
     */
    override fun toStringLiteral(): String =
        "{ " + jsonObjectValue.jsonObject.entries.joinToString(", ") { (key, value) ->
            "$key: ${when {
                key in enumKeys -> value.toStringLiteral()
                value is StringValue -> value.toStringLiteral().quote()
                value is JSONObjectValue -> GraphQLObjectValue(value, enumKeys).toStringLiteral()
                value is NullValue -> "null"
                else -> value.toStringLiteral()
            }}"
        } + " }"
}
