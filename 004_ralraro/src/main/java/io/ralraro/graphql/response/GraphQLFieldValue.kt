package io.ralraro.graphql.response

import graphql.language.Field
import io.ralraro.core.value.Value

/**
 * One node of a GraphQL selection tree: field name, its arguments as Ralraro values, and its
 * nested sub-selections.
 */
data class GraphQLFieldValue(val name: String, val arguments: Map<String, Value>, val selectionSet: List<GraphQLFieldValue>) {
    companion object {
        fun fromField(field: Field): List<GraphQLFieldValue> {
            // Only Field selections are kept, so fragment spreads and inline fragments are
            // dropped; a leaf field with no selection set yields an empty list.
            return field.selectionSet?.selections?.mapNotNull {
                it as? Field
            }?.map {
                GraphQLFieldValue(
                    it.name,
                    it.arguments.associate { argument ->
                        argument.name to toRalraroValue(argument.value)
                    },
                    fromField(it)
                )
            } ?: return emptyList()
        }
    }
}
