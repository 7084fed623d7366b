/*
 * Reads type definitions out of a parsed GraphQL document and groups them by kind. Root type names
 * come only from the query and mutation entries of the document's schema block, with capitalized
 * defaults when those are absent. Most grouping methods use that name map to keep root operation
 * types apart from ordinary object and interface types. The schema block is looked up once at
 * construction, but each other call scans all of the document's definitions again.
 */
package io.ralraro.graphql.query

import graphql.language.Document
import graphql.language.EnumTypeDefinition
import graphql.language.InputObjectTypeDefinition
import graphql.language.InterfaceTypeDefinition
import graphql.language.ObjectTypeDefinition
import graphql.language.ScalarTypeDefinition
import graphql.language.SchemaDefinition
import graphql.language.UnionTypeDefinition
import io.ralraro.core.utilities.capitalizeFirstChar

class SchemaInspector(private val document: Document) {

    /**
     * Null when the document has no schema block, which sends both root name lookups to their
     * defaults.
     */
    private val schemaDefinition = findSchemaDefinition()

    fun getQueryTypeName(): String {
        // A schema declaring query: RootQuery yields RootQuery; with no schema block or no query
        // entry the result is capitalizeFirstChar("query").
        return schemaDefinition?.operationTypeDefinitions
            ?.find { it.name == "query" }?.typeName?.name ?: capitalizeFirstChar("query")
    }

    fun getMutationTypeName(): String {
        return schemaDefinition?.operationTypeDefinitions
            ?.find { it.name == "mutation" }?.typeName?.name ?: capitalizeFirstChar("mutation")
    }

    /**
     * Get all operation type names (Query, Mutation)
     */
    fun getOperationTypeNames(): Map<String, String> {
        // Keys are type names and values the operation keywords, so callers test membership by
        // type name; if both roots resolve to the same name, mapOf keeps only the mutation entry.
        return mapOf(
            getQueryTypeName() to "query",
            getMutationTypeName() to "mutation"
        )
    }

    /**
     * Get all data object types (excludes Query/Mutation)
     */
    fun getDataObjectTypes(): List<ObjectTypeDefinition> {
        val operationTypeNames = getOperationTypeNames()
        return document.definitions
            .filterIsInstance<ObjectTypeDefinition>()
            .filter { !operationTypeNames.containsKey(it.name) }
    }

    /**
     * Get all scalar types
     */
    fun getScalarTypes(): List<ScalarTypeDefinition> {
        return document.definitions.filterIsInstance<ScalarTypeDefinition>()
    }

    /**
     * Get all enum types
     */
    fun getEnumTypes(): List<EnumTypeDefinition> {
        return document.definitions.filterIsInstance<EnumTypeDefinition>()
    }

    /**
     * Get all input types
     */
    fun getInputObjectTypes(): List<InputObjectTypeDefinition> {
        return document.definitions.filterIsInstance<InputObjectTypeDefinition>()
    }

    /**
     * Get all union types
     */
    fun getUnionTypes(): List<UnionTypeDefinition> {
        return document.definitions.filterIsInstance<UnionTypeDefinition>()
    }

    /**
     * Get all operation types
     */
    fun getOperationObjectTypes(): List<ObjectTypeDefinition> {
        val operationTypeNames = getOperationTypeNames()
        return document.definitions
            .filterIsInstance<ObjectTypeDefinition>()
            .filter { operationTypeNames.containsKey(it.name) }
    }

    /**
     * Get all interface types
     */
    fun getInterfaceTypes(): List<InterfaceTypeDefinition> {
        // Interfaces whose name matches a root operation type are left out as well.
        val operationTypeNames = getOperationTypeNames()
        return document.definitions
            .filterIsInstance<InterfaceTypeDefinition>()
            .filter { !operationTypeNames.containsKey(it.name) }
    }

    /**
     * Only the first schema block counts; any later ones are ignored.
     */
    private fun findSchemaDefinition(): SchemaDefinition? {
        return document.definitions.filterIsInstance<SchemaDefinition>().firstOrNull()
    }
}
