/*
 * Parses a GraphQL query taken from a JSON request body into a description of one top-level
 * operation field, and can render that description back into query text. Parsing runs fromRequest,
 * then parseQuery, then fromDocument, then fromField, which keeps only the first operation and its
 * first field. toQueryString combines the operation type, the field name, the arguments rendered
 * by formatArguments and the selected-field tree laid out by formatFields.
 */
package io.ralraro.graphql.resolver

import graphql.language.Document
import graphql.language.Field
import graphql.language.OperationDefinition
import graphql.parser.Parser
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue

internal data class GraphQLRequestDetails(
    val operationType: String,
    val operationName: String,
    val arguments: JSONObjectValue,
    val selectedFields: List<GraphQLFieldValue>,
    val alias: String? = null
) {
    /**
     * A null or blank alias falls back to the field name.
     */
    fun displayName(): String = if (alias.isNullOrBlank()) operationName else alias

    /**
     * The alias is not written here; with type query, name user, no arguments and one field name,
     * the result is "query { user {  name } }", because formatArguments returns an empty string
     * and formatFields starts with a one-space indent.
     */
    fun toQueryString(): String = """${operationType} { ${operationName}${arguments.formatArguments()} { ${formatFields(selectedFields)} } }"""

    /**
     * Each nesting level adds two spaces to the indent, siblings are joined by newlines, and a
     * field whose children render blank is written as its bare name.
     */
    private fun formatFields(fields: List<GraphQLFieldValue>, indent: String = " "): String {
        return fields.joinToString("\n") { field ->
            val subFields = formatFields(field.selectionSet, "$indent  ")
            // trimMargin strips the source indentation up to each '|', leaving only the computed
            // indent before the nested lines and the closing brace.
            if (subFields.isNotBlank()) {
                """${indent}${field.name} {
                    |${subFields}
                    |${indent}}""".trimMargin()
            } else {
                "${indent}${field.name}"
            }
        }
    }

    companion object {
        fun JSONObjectValue.formatArguments(): String {
            // Entries become "key: value" pairs joined by commas without spaces, and an empty
            // object yields an empty string, so no parentheses are written.
            return jsonObject.map { (key, value) ->
                val formattedValue = when (value) {
                    is JSONObjectValue -> formatObject(value)
                    is JSONArrayValue -> formatArray(value)
                    else -> value.displayableValue()
                }
                "$key: $formattedValue"
            }.joinToString(",").let { if (it.isNotEmpty()) "($it)" else "" }
        }

        /**
         * Reuses formatArguments and swaps its parentheses for braces, so an empty nested object
         * renders as "{  }".
         */
        private fun formatObject(value: JSONObjectValue): String = "{ ${value.formatArguments().removePrefix("(").removeSuffix(")")} }"

        // Arrays made only of objects or only of arrays are formatted recursively; anything else uses displayable values.
        private fun formatArray(array: JSONArrayValue): String {
            // An empty array matches the first branch, because all is true on an empty list, and
            // renders as "[]".
            return when {
                array.list.all { it is JSONObjectValue } -> array.list.joinToString(", ", "[", "]") { formatObject(it as JSONObjectValue) }
                array.list.all { it is JSONArrayValue } -> array.list.joinToString(", ", "[", "]") { formatArray(it as JSONArrayValue) }
                else -> array.list.joinToString(", ", "[", "]") { it.displayableValue() }
            }
        }

        /**
         * Syntax errors raised by the graphql-java parser are not caught here.
         */
        fun parseQuery(query: String): GraphQLRequestDetails {
            val parser = Parser()
            val document = parser.parseDocument(query)
            return fromDocument(document)
        }

        fun fromRequest(request: HttpRequest): GraphQLRequestDetails? {
            val body = request.body as? JSONObjectValue ?: return null
            // A missing query key throws instead of returning null, and the found value is
            // converted with toStringLiteral before parsing.
            val query = body.findFirstChildByPath("query") ?: throw ContractException("""Expected request body $body to contain top-level key "query"""")
            return parseQuery(query.toStringLiteral())
        }

        /**
         * The operation type is the enum name in lowercase, so QUERY becomes query, which
         * toQueryString writes first.
         */
        fun fromField(
            field: Field,
            operation: OperationDefinition
        ): GraphQLRequestDetails =
            GraphQLRequestDetails(
                operationType = operation.operation.name.lowercase(),
                operationName = field.name,
                arguments = JSONObjectValue(field.arguments.associate { it.name to toValue(it.value) }),
                selectedFields = GraphQLFieldValue.toFieldValues(field),
                alias = field.alias
            )

        private fun fromDocument(document: Document): GraphQLRequestDetails {
            // The type filter skips fragment definitions, so a document that holds only fragments
            // throws here.
            val definition = document.definitions.filterIsInstance<OperationDefinition>().firstOrNull() ?: throw ContractException("Definition not found in request")
            val selection = definition.selectionSet.selections.filterIsInstance<Field>().firstOrNull() ?: throw ContractException("No query found in the request definition (empty selection set)")

            // Only the first top-level field of the first operation is used; fragments before it
            // are skipped.
            return fromField(selection, definition)
        }
    }
}
