/*
 * Splits a list into head and cursor over its tail, built eagerly; null when empty.
 */
package io.ralraro.graphql.query2

internal class ListCursor<T>(val items: List<T>) {
    val next: Pair<T, ListCursor<T>>? =
        when {
            items.isEmpty() -> null
            else -> Pair(items.first(), ListCursor(items.drop(1)))
        }
}
