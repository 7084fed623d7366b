/*
 * Turns a GraphQL query, given as text or as the "query" key of a JSON request body, into the
 * details of its first top-level field: operation type, field name, alias, arguments as JSON
 * values and nested selections. It can also print those details back as a query string. parse runs
 * the graphql-java Parser, fromDocument picks the first operation and its first field, and
 * fromField builds the instance. toQueryString goes the other way: formatFields walks the
 * selections recursively, and formatArguments prints the argument maps with help from the object
 * and array formatters.
 */
package io.ralraro.graphql.query2

import graphql.language.Document
import graphql.language.Field
import graphql.language.OperationDefinition
import graphql.parser.Parser
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue

data class GraphQLRequestDetails(
    val operationType: String,
    val operationName: String,
    val arguments: JSONObjectValue,
    val selectedFields: List<GraphQLFieldValue>,
    val alias: String? = null,
) {
    /**
     * The alias wins only when it is non-null and non-blank, so an alias of "" falls back to
     * operationName.
     */
    fun displayName(): String = alias.takeIf { !it.isNullOrBlank() } ?: operationName

    fun toQueryString(): String {
        val nestedQueries = formatFields(selectedFields)
        val argumentString = arguments.formatArguments()
        // A field with no sub-selection, such as a scalar, is written without braces.
        val selection = if (nestedQueries.isBlank()) "" else " { $nestedQueries }"
        // With type "query", name "user", no arguments and one field "name", this gives "query {
        // user {  name } }". The double space comes from the leading indent of the nested fields.
        return "$operationType { $operationName$argumentString$selection }"
    }

    private fun formatFields(fields: List<GraphQLFieldValue>, indent: String = " "): String {
        // Each nesting level adds two spaces; a field keeps its arguments, and one with no
        // sub-selections is printed bare, without braces.
        return fields.joinToString("\n") { field ->
            val subFields = formatFields(field.selectionSet, indent = indent + "  ")
            // The field's arguments are wrapped in a JSONObjectValue so that they print the same
            // way as the top-level arguments.
            val fieldArguments = JSONObjectValue(field.arguments).formatArguments()
            if (subFields.isNotBlank()) {
                "$indent${field.name}$fieldArguments {\n$subFields\n$indent}"
            } else {
                "$indent${field.name}$fieldArguments"
            }
        }
    }

    companion object {
        fun JSONObjectValue.formatArguments(): String {
            // Each entry becomes "key: value", and entries are joined with a bare comma and no
            // space.
            val formattedArgs = jsonObject.map { (key, value) ->
                val formattedValue = when (value) {
                    is JSONObjectValue -> value.formatObjectValue()
                    is JSONArrayValue -> value.formatArrayValue()
                    else -> {
                        value.displayableValue()
                    }
                }

                "$key: $formattedValue"
            }.joinToString(",")

            // An empty map yields "", so no empty parentheses are printed.
            return if (formattedArgs.isNotEmpty()) "($formattedArgs)" else ""
        }

        fun parse(query: String): GraphQLRequestDetails {
            val document = Parser().parseDocument(query)
            return fromDocument(document)
        }

        fun fromHttpRequest(request: HttpRequest): GraphQLRequestDetails? {
            // A body that is not a JSON object returns null, while a JSON object without "query"
            // throws ContractException.
            val body = request.body as? JSONObjectValue ?: return null
            val query = body.findFirstChildByPath("query") ?: throw ContractException("Expected request body $body to contain top-level key \"query\"")
            return parse(query.toStringLiteral())
        }

        fun fromField(field: Field, operation: OperationDefinition): GraphQLRequestDetails {
            val arguments = JSONObjectValue(field.arguments.associate { it.name to convertGraphqlValue(it.value) })
            // The operation enum is lowercased, so QUERY becomes "query" and MUTATION becomes
            // "mutation".
            return GraphQLRequestDetails(operation.operation.name.lowercase(), field.name, arguments, GraphQLFieldValue.fieldsOf(field), field.alias)
        }

        private fun fromDocument(document: Document): GraphQLRequestDetails {
            val operations = document.definitions.filterIsInstance<OperationDefinition>()
            // A document with no operation definitions, such as one holding only fragments,
            // throws.
            val operation = operations.firstOrNull() ?: throw ContractException("Definition not found in request")

            // Only the first top-level field of the first operation is used; fragments, later fields
            // and operations are ignored.
            val firstField = operation.selectionSet.selections.filterIsInstance<Field>().firstOrNull() ?: throw ContractException("No query found in the request definition (empty selection set)")
            return fromField(firstField, operation)
        }

        private fun JSONObjectValue.formatObjectValue(): String {
            // This reuses formatArguments and strips its outer parentheses, so an empty object
            // prints as "{  }".
            return "{ ${formatArguments().removePrefix("(").removeSuffix(")")} }"
        }

        // Lists made only of objects or only of arrays are formatted recursively
        private fun JSONArrayValue.formatArrayValue(): String {
            return when {
                list.all { it is JSONObjectValue } -> "[${list.joinToString(", ") { (it as JSONObjectValue).formatObjectValue() }}]"
                list.all { it is JSONArrayValue } -> "[${list.joinToString(", ") { (it as JSONArrayValue).formatArrayValue() }}]"
                else -> "[${list.joinToString(", ") { it.displayableValue() }}]"
            }
        }
    }

}
