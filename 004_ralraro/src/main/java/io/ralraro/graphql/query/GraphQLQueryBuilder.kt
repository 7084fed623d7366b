/*
 * Parses a GraphQL request once and answers questions about its first operation, splits it into
 * one request per top-level field, or rewrites it with variable values written inline. Every
 * public method starts from getOperationDefinition, which takes the first operation in the parsed
 * document and throws ContractException when there is none. buildQuery walks fields recursively
 * through formatField, formatArguments and formatObjectFields, which turn supplied values into
 * GraphQL literal syntax. The variable declarations' base type names decide whether a scalar is
 * quoted.
 */
package io.ralraro.graphql.query

import graphql.language.Field
import graphql.language.ListType
import graphql.language.NonNullType
import graphql.language.ObjectValue
import graphql.language.OperationDefinition
import graphql.language.Type
import graphql.language.TypeName
import graphql.language.VariableReference
import graphql.language.Value as GraphQLValue
import graphql.parser.Parser
import io.ktor.http.quote
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.response.GraphQLRequestDetails
import io.ralraro.graphql.internal.response.toRalraroValue

class GraphQLQueryBuilder(val query: String) {
    /**
     * Parsed once at construction, so a query with a syntax error fails when the builder is
     * created, not on a later call.
     */
    private val document = Parser().parseDocument(query)

    fun getFirstFieldPaths(): List<String> {
        val operation = getOperationDefinition()
        // Throws if the operation has no selections, or if the first selection is not a plain
        // field, such as a fragment spread.
        val firstField = operation.selectionSet.selections.first() as Field
        // For `user { name address { city } }` this yields ["name", "address.city", "address"]:
        // the root name is left out and children come before their parent.
        return collectPaths(firstField)
    }

    fun getFirstField(): Field {
        val operation = getOperationDefinition()
        return operation.selectionSet.selections.first() as Field
    }

    fun hasMultipleSelections(): Boolean {
        val operation = getOperationDefinition()
        return operation.selectionSet.selections.size > 1
    }

    fun generateRequests(body: JSONObjectValue, request: HttpRequest): List<HttpRequest> {
        // Each top-level field becomes its own copy of the request, with only the "query" key of
        // the JSON body replaced and other keys kept.
        return getFieldEntries().map { fieldDetails->
            val newBody = body.jsonObject + mapOf(Pair("query", StringValue(fieldDetails.value.toGraphQLString())))
            val modifiedBody = JSONObjectValue(newBody)
            request.copy(body = modifiedBody)
        }
    }

    // Dotted paths of all sub-fields nested below the given field
    private fun collectPaths(field: Field, prefix: String = ""): List<String> {
        return field.selectionSet?.selections
            ?.filterIsInstance<Field>()
            ?.flatMap {
                val currentPath = "$prefix${it.name}"
                // Fields without a selection set give an empty list, so leaves add only their own
                // path.
                collectPaths(it, "$currentPath.") + currentPath
            } ?: emptyList()
    }

    private fun getOperationDefinition(): OperationDefinition {
        return document.definitions.filterIsInstance<OperationDefinition>().firstOrNull() ?: throw ContractException("Definition not found in request")
    }

    fun buildQuery(variables: Map<String, Value>): String {
        if (variables.isEmpty())
            // With no variables the text is returned exactly as given, including operation name
            // and variable declarations.
            return query

        val operationDefinition = getOperationDefinition()
        // Maps each declared variable to its base type name, e.g. `$ids: [ID!]!` maps ids to "ID".
        val typeOfVariableFromRequestDefinition: Map<String, String> = operationDefinition.variableDefinitions.associate { it.name to it.type.typeName() }
        // Any operation kind other than QUERY is written with the "mutation" keyword.
        val operationType = if (operationDefinition.operation == OperationDefinition.Operation.QUERY) "query" else "mutation"
        val fields = operationDefinition.selectionSet.getSelectionsOfType(Field::class.java)
        val innerQuery = fields.map { formatField(it, variables, typeOfVariableFromRequestDefinition) }.joinToString(" ")
        // The rebuilt text keeps no operation name or variable declarations, because every used
        // variable is replaced by a literal.
        return wrapInBlock(innerQuery, operationType)
    }

    private fun formatField(field: Field, variables: Map<String, Value>, typeOfVariableFromRequestDefinition: Map<String, String>): String {
        val args = if (field.arguments.isNotEmpty()) {
            "(${formatArguments(field, variables, typeOfVariableFromRequestDefinition)})"
        } else {
            ""
        }

        // Sub-fields are rebuilt the same way at every depth, keeping their arguments; fragments
        // and aliases are dropped, and a field with no selection set, such as a scalar, gets none.
        val subFields = field.selectionSet?.getSelectionsOfType(Field::class.java)
        val subSelection = subFields?.let { "{ ${it.joinToString(" ") { subField -> formatField(subField, variables, typeOfVariableFromRequestDefinition) }} }" } ?: ""

        // Each level adds spaces, e.g. `user(id: "7") { name   } `; GraphQL ignores the extra
        // whitespace.
        return "${field.name}$args $subSelection "
    }

    private fun formatArguments(field: Field, variables: Map<String, Value>, typeOfVariableFromRequestDefinition: Map<String, String>): String {
        // Arguments are joined by "," with no space, which GraphQL accepts.
        return field.arguments.joinToString(",") { arg ->
            when (arg.value) {
                is ObjectValue -> "${arg.name}: { ${formatObjectFields(arg.value, variables, typeOfVariableFromRequestDefinition)} }"
                !is VariableReference -> "${arg.name}: ${toRalraroValue(arg.value).formatValue()}"
                else -> {
                    val variableValue = variables[(arg.value as VariableReference).name]
                    when {
                        // A reference with no supplied value is converted as it stands instead of
                        // being replaced.
                        variableValue == null -> "${arg.name}: ${toRalraroValue(arg.value).formatValue()}"
                        variableValue is JSONObjectValue -> "${arg.name}: ${variableValue.formatJsonObject()}"
                        variableValue is JSONArrayValue -> "${arg.name}: ${variableValue.formatJsonArray()}"
                        else -> {
                            val fieldType = typeOfVariableFromRequestDefinition[(arg.value as VariableReference).name]
                            // Only String and ID variables go through formatValue, which quotes
                            // StringValue; other scalars such as Int or Boolean are written bare,
                            // e.g. `limit: 10`.
                            if (fieldType == "String" || fieldType == "ID") {
                                "${arg.name}: ${variableValue.formatValue()}"
                            } else {
                                "${arg.name}: ${variableValue.toStringLiteral()}"
                            }
                        }
                    }
                }
            }
        }
    }


    private fun formatObjectFields(objectValue: GraphQLValue<*>, variables: Map<String, Value>, typeOfVariableFromRequestDefinition: Map<String, String>): String {
        return (objectValue as ObjectValue).objectFields.joinToString(",") {
            when (it.value) {
                is ObjectValue -> "${it.name}: { ${formatObjectFields(it.value, variables, typeOfVariableFromRequestDefinition)} }"
                !is VariableReference -> "${it.name}: ${toRalraroValue(it.value).formatValue()}"
                else -> {
                    // Object fields take the supplied value whatever its type, an object or list in
                    // GraphQL input syntax, falling back to the original reference when it is absent.
                    val variableValue = variables[(it.value as VariableReference).name]
                    val formattedValue = when (variableValue) {
                        is JSONObjectValue -> variableValue.formatJsonObject()
                        is JSONArrayValue -> variableValue.formatJsonArray()
                        else -> variableValue?.formatValue()
                    }
                    "${it.name}: ${formattedValue ?: toRalraroValue(it.value).formatValue()}"
                }
            }
        }
    }

    /**
     * Strings are quoted and escaped through Ktor's quote; all other values use their literal text
     * unchanged.
     */
    private fun Value.formatValue(): String = if (this is StringValue) this.toStringLiteral().quote() else this.toStringLiteral()
    private fun JSONArrayValue.formatJsonArray(): String {
        if (this.list.isEmpty()) return this.toStringLiteral()
        // Only the first element is checked, so an array is treated as a list of objects when its
        // first element is an object.
        if (this.list.first() !is JSONObjectValue) return this.toStringLiteral()
        // For [{"a":1}] this gives `[ { a: 1 } ]`, with keys unquoted as GraphQL input syntax
        // requires.
        return "[ ${this.list.joinToString(", ") { (it as JSONObjectValue).formatJsonObject() }} ]"
    }

    private fun JSONObjectValue.formatJsonObject(): String {
        // Nested objects and arrays recurse, while scalar values go through formatValue, so string
        // values stay quoted.
        return "{ ${this.jsonObject.entries.joinToString(", ") { (key, value) ->
            when (value) {
                is JSONObjectValue -> "$key: ${value.formatJsonObject()}"
                is JSONArrayValue -> "$key: ${value.formatJsonArray()}"
                else -> "$key: ${value.formatValue()}"
            }
        }} }"
    }

    /**
     * No line carries the "|" margin prefix, so trimMargin keeps the indentation and only strips
     * blank first or last lines.
     */
    private fun wrapInBlock(query: String, operationType: String) =
        """$operationType {
                     $query
                }""".trimMargin()

    fun getFieldEntries(): Map<String, GraphQLRequestDetails> {
        val operation = getOperationDefinition()
        val field = operation.selectionSet.selections.filterIsInstance<Field>()
        return if (field.isEmpty()) {
            throw ContractException("No query found in the request definition (empty selection set)")
        } else {
            // Entries are keyed by field name, so two top-level fields with the same name leave
            // only the later one.
            field.associate { Pair(it.name, GraphQLRequestDetails.factory.fromOperation(it, operation)) }
        }
    }

    private fun Type<*>.typeName(): String {
        return when (this) {
            is NonNullType -> if (this.type is ListType) this.type.typeName() else (this.type as TypeName).name
            is ListType -> this.type.typeName()
            else -> (this as TypeName).name
        }
    }
}
