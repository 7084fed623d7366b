/*
 * Trims GraphQL response bodies down to the fields the query selects. splitResponses breaks a
 * multi-field response into one response per top-level field and runs extractSelection on each.
 * extractSelection renames every key to its dotted path, keeps only keys listed in the query's
 * firstFieldPaths, and then strips the paths back to plain names. Top-level errors are carried
 * over unchanged.
 */
package io.ralraro.graphql.query

import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class GraphQLResponseFilter(private val context: GraphQLQuery, val response: HttpResponse) {
    fun splitResponses(): List<HttpResponse> {
        // A body that is not a JSON object gives no split responses.
        val json = response.body as? JSONObjectValue ?: return emptyList()
        val operationsByField = context.operationsByField

        return operationsByField.values.map {
            // Map.getValue throws if the field's displayName() key is absent under data.
            val data = json.getJSONObjectValue("data").jsonObject.getValue(it.displayName())
            // The single-field body carries only data, so top-level errors are not passed into the
            // split responses.
            val singleJson = JSONObjectValue(mapOf("data" to JSONObjectValue(mapOf(it.displayName() to data))))
            val singleResponse = response.copy(body = singleJson)
            // Each slice is filtered against a query rebuilt from that operation alone.
            val selectionFilter = GraphQLResponseFilter(GraphQLQuery(it.toQueryString()), singleResponse)

            response.copy(body = selectionFilter.extractSelection())
        }
    }

    /**
     * Expects the body to be a JSON object.
     */
    fun extractSelection(): JSONObjectValue {
        val json = response.body as JSONObjectValue

        val paths = context.firstFieldPaths
        val firstField = context.firstField

        // Objects and arrays are prefixed, filtered by path, and unprefixed. Scalars under the
        // field are kept as they are.
        val data = json.findFirstChildByPath("data.${firstField.name}")
            ?.let {
                when(it) {
                    is JSONObjectValue ->
                        filterKeys(prefixKeys(it), paths).let(::stripPathPrefixes)
                    is JSONArrayValue ->
                        filterItems(prefixItems(it), paths).let(::stripArrayPathPrefixes)
                    else -> it
                }
            }.let { if(it != null) mapOf("data" to JSONObjectValue(mapOf(firstField.name to it))) else emptyMap() }

        val errors = json.findFirstChildByPath("errors").let { if(it != null) mapOf("errors" to it) else emptyMap() }

        // If neither data.<field> nor errors exists, the body is returned untouched.
        if(data.isEmpty() && errors.isEmpty()) return json

        // The result is built from only the data and errors entries.
        return json.copy(data + errors)
    }

    /**
     * A nested object survives only if its own path is listed as well as its children's paths. For
     * example, with keys ["a","a.b"], {"a":{"a.b":1,"a.c":2}} becomes {"a":{"a.b":1}}.
     */
    private fun filterKeys(json: JSONObjectValue, keys: List<String>): JSONObjectValue {
        val newVal = json.jsonObject.filter {
            it.key in keys
        }.mapValues {
            when(it.value) {
                is JSONObjectValue -> filterKeys(it.value as JSONObjectValue, keys)
                is JSONArrayValue -> filterItems(it.value as JSONArrayValue, keys)
                else -> it.value
            }
        }

        return json.copy(newVal)
    }

    /**
     * Non-object array items pass through unfiltered.
     */
    private fun filterItems(array: JSONArrayValue, keys: List<String>): JSONArrayValue {
        val newList = array.list.map {
            if(it is JSONObjectValue)
                filterKeys(it, keys)
            else
                it
        }

        return array.copy(newList)
    }

    // Renames every key to its full dotted path from the root of the selection
    private fun prefixKeys(json: JSONObjectValue, prefix: String = ""): JSONObjectValue {
        val newVal = json.jsonObject.mapKeys {
            prefix + it.key
        }.mapValues {
            when(it.value) {
                is JSONObjectValue -> prefixKeys(it.value as JSONObjectValue, "${it.key}.")
                is JSONArrayValue -> prefixItems(it.value as JSONArrayValue, "${it.key}.")
                else -> it.value
            }
        }

        return json.copy(newVal)
    }

    private fun prefixItems(array: JSONArrayValue, prefix: String = ""): JSONArrayValue {
        val newList = array.list.map {
            if(it is JSONObjectValue)
                // Every item gets the array's own prefix and no index, so [{"x":1}] under "list"
                // yields "list.x" for each item.
                prefixKeys(it, prefix)
            else
                it
        }

        return array.copy(newList)
    }

    // Turns dotted path keys back into their last segment
    private fun stripPathPrefixes(json: JSONObjectValue): JSONObjectValue {
        val newVal = json.jsonObject.mapKeys {
            // "a.b" becomes "b".
            it.key.split(".").last()
        }.mapValues {
            when(it.value) {
                is JSONObjectValue -> stripPathPrefixes(it.value as JSONObjectValue)
                is JSONArrayValue -> stripArrayPathPrefixes(it.value as JSONArrayValue)
                else -> it.value
            }
        }

        return json.copy(newVal)
    }

    private fun stripArrayPathPrefixes(array: JSONArrayValue): JSONArrayValue {
        val newList = array.list.map {
            if(it is JSONObjectValue)
                stripPathPrefixes(it)
            else
                it
        }

        return array.copy(newList)
    }
}
