package io.ralraro.graphql.resolver

@Suppress("unused")
private class PairedList<T>(val items: List<T>) {
    // Head of the list paired with the remaining items, or null when empty
    val next: Pair<T, PairedList<T>>? = when (items.isNotEmpty()) {
        // Each step drops the head and builds a new list, so walking n items builds n nested
        // instances.
        true -> items.first() to PairedList(items.drop(1))
        else -> null
    }
}
