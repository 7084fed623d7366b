/*
 * Breaks a GraphQL response into one response per top-level query field and prunes each one to the
 * fields that field selects. splitResponses wraps each field's value from "data" in its own
 * {"data": {name: value}} body. It then runs a fresh splitter, built from that field's query
 * string, through filterResponse. filterResponse rewrites the subtree's keys to dotted paths,
 * drops every key not among the first field's paths, and strips the keys back to their last
 * segment. The original response's other properties are kept through copy.
 */
package io.ralraro.graphql.query

import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class GraphQLResponseSplitter(private val query: GraphQLQueryBuilder, val response: HttpResponse) {

    /**
     * Returns one response per top-level field of the query; a body that is not a JSON object
     * yields an empty list rather than an error, and a field missing from "data" is skipped.
     */
    fun splitResponses(): List<HttpResponse> {
        val responseBody = response.body

        if (responseBody !is JSONObjectValue)
            return emptyList()

        // One response per top-level field, each filtered down to the fields that field selects
        return query.fieldEntries.mapNotNull { (_, details) ->
            val responseValue = (responseBody.findFirstChildByPath("data") as? JSONObjectValue)?.jsonObject?.get(details.operationName) ?: return@mapNotNull null
            // The wrapped body matches the shape filterResponse expects, so it can find the value
            // at data.<operationName>.
            val responseJson = JSONObjectValue(mapOf("data" to JSONObjectValue(mapOf(details.operationName to responseValue))))

            val splitterResponse = response.copy(body = responseJson)
            // Rebuilding the query from this field alone makes it the "first field" that
            // filterResponse uses.
            GraphQLResponseSplitter(GraphQLQueryBuilder(details.toGraphQLString()), splitterResponse).filterResponse().let { filteredBody ->
                response.copy(body = filteredBody)
            }
        }
    }

    fun filterResponse(): JSONObjectValue {
        // The body must be a JSON object, and splitResponses only calls this with one.
        val responseBody = response.body as JSONObjectValue

        val fieldPaths = query.getFirstFieldPaths()
        val firstField = query.getFirstField()
        // For example, subtree {"name":"a","address":{"city":"x","zip":"y"}} with paths [name,
        // address, address.city] becomes {"name":"a","address":{"city":"x"}}.
        val subTree = responseBody.findFirstChildByPath("data.${firstField.name}")
        // Keys are expanded to dotted paths, filtered against the selected paths, then shortened back
        val clonedSubTree = when (subTree) {
            is JSONObjectValue -> subTree.prefixKeys().retainFields(fieldPaths).lastSegmentKeys()
            is JSONArrayValue -> subTree.prefixKeys().retainFields(fieldPaths).lastSegmentKeys()
            else -> subTree
        }

        // If the field is missing, the body comes back unchanged.
        return clonedSubTree?.let {
            // The rebuilt body holds only "data", so any other top-level keys are left out.
            responseBody.copy(mapOf("data" to JSONObjectValue(mapOf(firstField.name to it))))
        } ?: responseBody
    }

    /**
     * Each nested key takes its parent's path, so "city" under "address" becomes "address.city".
     */
    private fun JSONObjectValue.prefixKeys(prefix: String = ""): JSONObjectValue =
        this.jsonObject
            .mapKeys { (key, _) -> prefix + key }
            .mapValues { (key, value) ->
                when (value) {
                    is JSONObjectValue -> value.prefixKeys("$key.")
                    is JSONArrayValue -> value.prefixKeys("$key.")
                    else -> value
                }
            }.let {
                this.copy(it)
            }

    /**
     * Elements get the array key's prefix with no index, so every item in a list shares the same
     * paths.
     */
    private fun JSONArrayValue.prefixKeys(prefix: String = ""): JSONArrayValue =
        this.list
            .map {
                when (it) {
                    is JSONObjectValue -> it.prefixKeys(prefix)
                    else -> it
                }
            }.let {
                this.copy(list = it)
            }

    /**
     * Removing a key removes its whole subtree, so a parent path has to be listed for any of its
     * children to survive.
     */
    private fun JSONObjectValue.retainFields(fields: List<String>): JSONObjectValue =
        this.jsonObject.filter { (key, _) ->
            key in fields
        }.mapValues { (_, value) ->
            when (value) {
                is JSONObjectValue -> value.retainFields(fields)
                is JSONArrayValue -> value.retainFields(fields)
                else -> value
            }
        }.let {
            this.copy(it)
        }

    /**
     * Non-object elements, such as scalars in a list, pass through without filtering.
     */
    private fun JSONArrayValue.retainFields(fields: List<String>): JSONArrayValue =
        this.list.map {
            when (it) {
                is JSONObjectValue -> it.retainFields(fields)
                else -> it
            }
        }.let {
            this.copy(list = it)
        }

    /**
     * Splitting on "." also shortens any original key that itself contains a dot.
     */
    private fun JSONObjectValue.lastSegmentKeys(): JSONObjectValue =
        this.jsonObject
            .mapKeys { (key, _) -> key.split(".").last() }
            .mapValues { (_, value) ->
                when (value) {
                    is JSONObjectValue -> value.lastSegmentKeys()
                    is JSONArrayValue -> value.lastSegmentKeys()
                    else -> value
                }
            }.let {
                this.copy(it)
            }

    private fun JSONArrayValue.lastSegmentKeys(): JSONArrayValue =
        this.list
            .map {
                when (it) {
                    is JSONObjectValue -> it.lastSegmentKeys()
                    else -> it
                }
            }.let {
                this.copy(list = it)
            }
}
