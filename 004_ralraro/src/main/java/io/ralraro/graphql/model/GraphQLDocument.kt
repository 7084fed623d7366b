/*
 * Wraps a parsed GraphQL document and sorts its top-level definitions by kind. Query and mutation
 * root type names come from the schema definition, or default to "Query" and "Mutation". Those
 * names decide which object types count as operation roots and which are ordinary types. Every
 * list is rebuilt from the document on each access.
 */
package io.ralraro.graphql.model

import graphql.language.Document
import graphql.language.EnumTypeDefinition
import graphql.language.InputObjectTypeDefinition
import graphql.language.InterfaceTypeDefinition
import graphql.language.ObjectTypeDefinition
import graphql.language.ScalarTypeDefinition
import graphql.language.SchemaDefinition
import graphql.language.UnionTypeDefinition
import io.ralraro.core.utilities.capitalizeFirstChar

class GraphQLDocument(private val document: Document) {
    private val schemaDefinition: SchemaDefinition? = findSchemaDefinition()

    /**
     * Takes the type bound to the query operation in the schema block; with no schema or no query
     * binding, "query" capitalized gives "Query".
     */
    val queryTypeName: String
        get() {
            return schemaDefinition?.operationTypeDefinitions
                ?.find { it.name == OperationType.QUERY }
                ?.typeName?.name
                ?: OperationType.QUERY.capitalizeFirstChar()
        }

    val mutationTypeName: String
        get() {
            return schemaDefinition?.operationTypeDefinitions
                ?.find { it.name == OperationType.MUTATION }
                ?.typeName?.name
                ?: OperationType.MUTATION.capitalizeFirstChar()
        }

    /**
     * Keys are root type names, so schema { query: Root } gives {"Root" to "query", "Mutation" to
     * "mutation"}.
     */
    val operationTypes: Map<String, String>
        get() {
            return mapOf(
                queryTypeName to OperationType.QUERY,
                mutationTypeName to OperationType.MUTATION
            )
        }

    /**
     * Read once into a local so the filter does not rebuild the map per definition; root types are
     * left out here and returned by operationDefinitions.
     */
    val objectTypeDefinitions: List<ObjectTypeDefinition>
        get() {
            val operationTypes = operationTypes
            return document.definitions.filterIsInstance<ObjectTypeDefinition>()
                .filter { !operationTypes.containsKey(it.name) }
        }

    val scalarTypeDefinitions: List<ScalarTypeDefinition>
        get() = document.definitions.filterIsInstance<ScalarTypeDefinition>()

    val enumTypeDefinitions: List<EnumTypeDefinition>
        get() = document.definitions.filterIsInstance<EnumTypeDefinition>()

    val inputObjectTypeDefinitions: List<InputObjectTypeDefinition>
        get() = document.definitions.filterIsInstance<InputObjectTypeDefinition>()

    val unionTypeDefinitions: List<UnionTypeDefinition>
        get() = document.definitions.filterIsInstance<UnionTypeDefinition>()

    val operationDefinitions: List<ObjectTypeDefinition>
        get() {
            val operationTypes = operationTypes
            return document.definitions.filterIsInstance<ObjectTypeDefinition>()
                .filter { operationTypes.containsKey(it.name) }
        }

    /**
     * Interfaces named like a root type are dropped too.
     */
    val interfaceTypeDefinitions: List<InterfaceTypeDefinition>
        get() {
            val operationTypes = operationTypes
            return document.definitions.filterIsInstance<InterfaceTypeDefinition>()
                .filter { !operationTypes.containsKey(it.name) }
        }

    /**
     * Only the first schema definition is used.
     */
    private fun findSchemaDefinition(): SchemaDefinition? {
        return document.definitions
            .filterIsInstance<SchemaDefinition>()
            .firstOrNull()
    }
}
