/*
 * Converts a parsed GraphQL field's selection set into a tree of name, arguments and child-field
 * records by recursing into each nested selection; only `Field` selections are kept, so fragment
 * spreads and inline fragments are dropped.
 */
package io.ralraro.graphql.pattern

import graphql.language.Field
import graphql.language.SelectionSet
import io.ralraro.core.value.Value

data class GraphQLFieldValue(
    val name: String,
    val arguments: Map<String, Value>,
    val selectionSet: List<GraphQLFieldValue>
) {
    companion object {
        /**
         * A leaf field has no selection set and yields an empty list, which ends the recursion;
         * repeated argument names keep the last value because `associate` overwrites.
         */
        internal fun parseGraphQLFields(field: Field): List<GraphQLFieldValue> {
            return field.selectionSet?.selections
                ?.filterIsInstance<Field>()
                ?.map {
                    GraphQLFieldValue(
                        name = it.name,
                        arguments = it.arguments.associate { arg ->
                            arg.name to toRalraroValue(arg.value)
                        },
                        selectionSet = parseGraphQLFields(it)
                    )
                } ?: emptyList()
        }
    }
}
