/*
 * Turns a parsed GraphQL field's sub-selections into a tree in which each node holds a name, its
 * arguments converted to Value, and its nested children.
 */
package io.ralraro.graphql.query2

import graphql.language.Field
import io.ralraro.core.value.Value

data class GraphQLFieldValue(val name: String, val arguments: Map<String, Value>, val selectionSet: List<GraphQLFieldValue>) {
    companion object {
        fun fieldsOf(field: Field): List<GraphQLFieldValue> {
            // Recurses per child; selections that are not Field, such as fragments, are dropped,
            // and a missing selection set gives an empty list.
            return field.selectionSet?.selections?.filterIsInstance<Field>()?.map { selectionField ->
                GraphQLFieldValue(
                    name = selectionField.name,
                    arguments = selectionField.arguments.associate { it.name to convertGraphqlValue(it.value) },
                    selectionSet = fieldsOf(selectionField)
                )
            } ?: emptyList()
        }
    }
}
