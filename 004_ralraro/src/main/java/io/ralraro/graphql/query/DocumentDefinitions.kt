/*
 * Sorts the type definitions of a parsed GraphQL document into groups by kind. The document's
 * first schema definition, looked up once at construction, sets the root query and mutation type
 * names. When it is missing, the fallback is the capitalized operation word. The map of those
 * names then splits object types into root and non-root lists and drops interfaces with a root
 * name.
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

internal class DocumentDefinitions(private val document: Document) {
    /**
     * Only the first SchemaDefinition counts; this is null when the document has none, which sends
     * both name lookups to their fallbacks.
     */
    private val schemaDefinition: SchemaDefinition? = findSchemaDefinition()

    /**
     * The fallback applies when there is no schema definition or it has no entry named "query".
     */
    fun queryTypeName(): String =
        schemaDefinition?.operationTypeDefinitions
            ?.firstOrNull { it.name == "query" }
            ?.typeName?.name
            ?: "query".capitalizeFirstChar()

    fun mutationTypeName(): String =
        schemaDefinition?.operationTypeDefinitions
            ?.firstOrNull { it.name == "mutation" }
            ?.typeName?.name
            ?: "mutation".capitalizeFirstChar()

    /**
     * Keys are type names so filters can test a definition's name. If both names are equal, mapOf
     * keeps one key, mapped to "mutation".
     */
    fun rootOperationNames(): Map<String, String> {
        return mapOf(
            queryTypeName() to "query",
            mutationTypeName() to "mutation"
        )
    }

    fun getNonRootObjectTypes(): List<ObjectTypeDefinition> {
        val rootNames = rootOperationNames()
        return document.definitions
            .filterIsInstance<ObjectTypeDefinition>()
            .filter { objectType -> !rootNames.containsKey(objectType.name) }
    }

    fun getScalarTypeDefinitions(): List<ScalarTypeDefinition> =
        document.definitions.filterIsInstance<ScalarTypeDefinition>()

    fun getEnumTypeDefinitions(): List<EnumTypeDefinition> =
        document.definitions.filterIsInstance<EnumTypeDefinition>()

    fun getInputObjectTypeDefinitions(): List<InputObjectTypeDefinition> =
        document.definitions.filterIsInstance<InputObjectTypeDefinition>()

    fun getUnionTypeDefinitions(): List<UnionTypeDefinition> =
        document.definitions.filterIsInstance<UnionTypeDefinition>()

    fun getRootObjectTypes(): List<ObjectTypeDefinition> {
        val rootNames = rootOperationNames()
        return document.definitions
            .filterIsInstance<ObjectTypeDefinition>()
            .filter { rootNames.containsKey(it.name) }
    }

    /**
     * Interfaces are filtered by the same root names, so an interface named like a root type is
     * left out.
     */
    fun getInterfaceTypeDefinitions(): List<InterfaceTypeDefinition> {
        val rootNames = rootOperationNames()
        return document.definitions
            .filterIsInstance<InterfaceTypeDefinition>()
            .filter { interfaceType -> !rootNames.containsKey(interfaceType.name) }
    }

    private fun findSchemaDefinition(): SchemaDefinition? =
        document.definitions
            .filterIsInstance<SchemaDefinition>()
            .firstOrNull()
}
