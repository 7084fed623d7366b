/*
 * Turns a GraphQL parser Field's selection set into a tree of plain name, argument and child
 * records, recursing once per nesting level.
 */
package io.ralraro.graphql.resolver

import graphql.language.Field
import io.ralraro.core.value.Value

data class GraphQLFieldValue(
    val name: String,
    val arguments: Map<String, Value>,
    val selectionSet: List<GraphQLFieldValue>,
) {
    companion object {
        fun toFieldValues(field: Field): List<GraphQLFieldValue> {
            // A field with no selection set, such as a scalar leaf, yields an empty list, which
            // ends the recursion.
            val selections = field.selectionSet?.selections ?: return emptyList()

            // Fragment spreads and inline fragments are dropped here, together with their
            // contents.
            return selections.filterIsInstance<Field>().map {
                GraphQLFieldValue(
                    name = it.name,
                    arguments = it.arguments.associate { arg -> arg.name to toValue(arg.value) },
                    selectionSet = toFieldValues(it)
                )
            }
        }
    }
}
