/*
 * Parses a GraphQL request string once, answers questions about its first operation, and turns
 * that operation either into per-field HTTP requests or into query text with variable values
 * written inline. Every member that reads the operation goes through operationDefinition, which
 * picks the first operation in the parsed document each time it is read. buildQuery walks fields
 * through formatField and formatSelections. Arguments flow through formatArguments,
 * formatObjectValue and formatValue down to the JSON and scalar formatters. buildRequests instead
 * splits the operation by top-level field and gives each one its own copy of the HTTP request.
 */
package io.ralraro.graphql.query

import graphql.language.Document
import graphql.language.Field
import graphql.language.ListType
import graphql.language.NonNullType
import graphql.language.ObjectValue
import graphql.language.OperationDefinition
import graphql.language.SelectionSet
import graphql.language.Type
import graphql.language.TypeName
import graphql.language.VariableDefinition
import graphql.language.VariableReference
import graphql.parser.Parser
import io.ktor.http.quote
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.query2.GraphQLRequestDetails
import io.ralraro.graphql.query2.convertGraphqlValue

class GraphQLQuery(val query: String) {
    /**
     * Parsed once at construction, so a query with bad syntax fails when the object is built
     * rather than on first use.
     */
    private val document: Document = Parser().parseDocument(query)

    /**
     * Gives paths below the first top-level field, without that field's own name; for user { id
     * address { city } } it gives id, address.city, address.
     */
    val firstFieldPaths: List<String>
        get() = collectFieldPaths(firstField)

    // Dot-separated paths of all nested fields; each field's descendants come before the field itself
    private fun collectFieldPaths(field: Field, prefix: String = ""): List<String> {
        // A leaf field has no selection set, so it yields an empty list, which ends the recursion.
        return field.selectionSet?.selections
            ?.filterIsInstance<Field>()
            ?.flatMap { subfield ->
                val fullPath = "$prefix${subfield.name}"
                collectFieldPaths(subfield, "$fullPath.") + fullPath
            }
            .orEmpty()
    }

    /**
     * Only the first top-level selection is read, and the cast requires it to be a field.
     */
    val firstField: Field
        get() = (operationDefinition.selectionSet.selections.first() as Field)
    val hasMultipleSelections: Boolean
        get() = operationDefinition.selectionSet.selections.size > 1

    /**
     * Recomputed on every read; only Field selections count, so an operation holding only
     * fragments throws the same ContractException as an empty one.
     */
    val operationsByField: Map<Field, GraphQLRequestDetails>
        get() =
            operationDefinition.let { operationDefinition ->
                val fields =
                    operationDefinition.selectionSet.selections.filterIsInstance<Field>().takeIf { it.isNotEmpty() }
                        ?: throw ContractException("No query found in the request definition (empty selection set)")
                fields.associateWith { GraphQLRequestDetails.fromField(it, operationDefinition) }
            }

    /**
     * Builds one request per top-level field: each gets the caller's JSON body with its query
     * entry replaced by that field's own query text, while all other entries pass through
     * unchanged.
     */
    fun buildRequests(jsonObject: JSONObjectValue, httpRequest: HttpRequest): Map<GraphQLRequestDetails, HttpRequest> {
        return this.operationsByField.values.map {
            val body = JSONObjectValue(
                jsonObject.jsonObject +
                        mapOf(
                            "query" to StringValue(it.toQueryString()),
                        )
            )
            // toMap keeps the last pair when two details are equal as keys.
            it to httpRequest.copy(body = body)
        }.toMap()
    }

    private val operationDefinition: OperationDefinition
        get() {
            // Only the first operation counts; any later operations in the document are ignored.
            return document.definitions.filterIsInstance<OperationDefinition>().firstOrNull()
                ?: throw ContractException("Definition not found in request")
        }

    fun buildQuery(variables: Map<String, Value>): String {
        // With no variables the original text is returned as is, keeping its operation name and
        // variable declarations.
        if (variables.isEmpty()) {
            return query
        }
        val opDef = operationDefinition
        val varDefs = opDef.variableDefinitions.associateBy { it.name }
        // Any operation that is not a query, subscriptions included, is written as mutation.
        val opType = if(opDef.operation == OperationDefinition.Operation.QUERY) { "query" }  else { "mutation" }
        // The rebuilt text has no operation name or variable definitions, since variable
        // references are replaced by values; top-level fields are joined with spaces.
        val body = opDef.selectionSet.getSelectionsOfType(Field::class.java).joinToString(" ") { field ->
            this.formatField(field, variables, varDefs)
        }
        return wrapInBlock(body, opType)
    }

    private fun formatField(
        field: Field,
        variables: Map<String, Value>,
        variableDefinitions: Map<String, VariableDefinition>
    ): String {
        val alias = field.alias?.let { "$it: " } ?: ""
        val name = field.name
        val args = field.arguments?.takeIf { arguments -> arguments.isNotEmpty() }?.let { arguments ->
            "(${formatArguments(field, variables, variableDefinitions)})"
        } ?: ""
        val selectionSet = field.selectionSet?.let { selSet ->
            "{ ${formatSelections(selSet, variables, variableDefinitions)} }"
         } ?: ""
        // Every top-level field ends with a space, so a leaf field ends with two (the empty
        // selection set plus the separator).
        return "$alias$name$args $selectionSet "
    }

    private fun formatSelections(
        selectionSet: SelectionSet,
        variables: Map<String, Value>,
        variableDefinitions: Map<String, VariableDefinition>,
        indent: String = " "
    ): String {
        // Only Field selections are kept; fragment spreads and inline fragments are dropped.
        // Nested fields keep their aliases and arguments, with variables inlined as at the top.
        return selectionSet.getSelectionsOfType(Field::class.java).joinToString("\n") { field ->
            val nestedSelections = field.selectionSet?.let { nestedSelectionSet ->
                formatSelections(nestedSelectionSet, variables, variableDefinitions, "$indent  ")
            }
            val alias = field.alias?.let { "$it: " } ?: ""
            // Uses the same argument formatter as top-level fields, so a nested argument bound to
            // a variable is inlined under the same quoting rules.
            val args = if (field.arguments.isEmpty()) "" else "(${formatArguments(field, variables, variableDefinitions)})"
            // A blank nested result, such as a selection set holding only fragments, prints the
            // field as a leaf without braces.
            if (nestedSelections.isNullOrBlank()) {
                "$indent$alias${field.name}$args"
            } else {
                "$indent$alias${field.name}$args {\n$nestedSelections\n$indent}"
            }
        }
    }

    /**
     * Strips non-null and list wrappers down to the base type name; [ID!]! goes NonNull, List,
     * NonNull and ends at ID.
     */
    private fun resolveTypeName(type: Type<*>): String =
        when (type) {
            is TypeName -> type.name
            is NonNullType -> when (val inner = type.type) {
                is TypeName -> inner.name
                is ListType -> resolveTypeName(inner)
                else -> (inner as TypeName).name
            }
            is ListType -> resolveTypeName(type.type)
            else -> (type as TypeName).name
        }

    private fun formatArguments(
        field: Field,
        variables: Map<String, Value>,
        variableDefinitions: Map<String, VariableDefinition>
    ): String {
        // Arguments are joined with a bare comma, which GraphQL treats as whitespace.
        return field.arguments.joinToString(",") { arg ->
            when (val argValue = arg.value) {
                is ObjectValue -> "${arg.name}: { ${formatObjectValue(argValue, variables, variableDefinitions)} }"
                is VariableReference -> {
                    // A variable missing from the map falls back to formatValue on the reference
                    // itself, leaving convertGraphqlValue to resolve it.
                    val varValue = variables[argValue.name] ?: return@joinToString "${arg.name}: ${formatValue(argValue, variables)}"
                    when (varValue) {
                        is JSONObjectValue -> "${arg.name}: ${formatJsonObject(varValue)}"
                        is JSONArrayValue -> "${arg.name}: ${formatJsonArray(varValue)}"
                        else -> {
                            val declaredType = variableDefinitions[argValue.name]?.type?.let { resolveTypeName(it) }
                            // Quoting follows the declared type as well as the value. A
                            // StringValue bound to a variable declared String or ID goes through
                            // formatScalar and is quoted. Bound to a variable declared Int, or to
                            // one with no declaration, it is written bare with toStringLiteral.
                            val isString = declaredType == "String" || declaredType == "ID"
                            if (isString) "${arg.name}: ${formatScalar(varValue)}"
                            else "${arg.name}: ${varValue.toStringLiteral()}"
                        }
                    }
                }
                else -> "${arg.name}: ${formatValue(argValue, variables)}"
            }
        }
    }

    /**
     * Converts a GraphQL literal or variable reference into a Value with convertGraphqlValue, then
     * prints objects and arrays in input syntax and everything else as a scalar.
     */
    private fun formatValue(
        value: graphql.language.Value<*>,
        variables: Map<String, Value>
    ): String = when (val converted = convertGraphqlValue(value, variables)) {
        is JSONObjectValue -> formatJsonObject(converted)
        is JSONArrayValue -> formatJsonArray(converted)
        else -> formatScalar(converted)
    }

    /**
     * Recurses for nested object literals; other literals, lists included, go through formatScalar
     * rather than the array formatter.
     */
    private fun formatObjectValue(
        value: graphql.language.Value<*>,
        variables: Map<String, Value>,
        variableDefinitions: Map<String, VariableDefinition>
    ): String = (value as ObjectValue).objectFields.joinToString(",") { field ->
        when (val fieldValue = field.value) {
            is ObjectValue -> "${field.name}: { ${formatObjectValue(fieldValue, variables, variableDefinitions)} }"
            is VariableReference -> {
                val varValue = variables[fieldValue.name]
                // Inside an object argument a scalar variable is quoted by its value, not its
                // declared type; an object or array is written in GraphQL input syntax.
                val valueStr = if (varValue != null) formatValue(fieldValue, variables) else formatScalar(convertGraphqlValue(fieldValue, variables))
                "${field.name}: $valueStr"
            }
            else -> "${field.name}: ${formatScalar(convertGraphqlValue(fieldValue, variables))}"
        }
    }

    /**
     * Keys are written bare, as GraphQL input object syntax needs, while values are printed
     * recursively, with strings quoted by formatScalar.
     */
    private fun formatJsonObject(obj: JSONObjectValue): String = "{ " + obj.jsonObject.entries.joinToString(", ") { (key, v) ->
        when (v) {
            is JSONObjectValue -> "$key: ${formatJsonObject(v)}"
            is JSONArrayValue -> "$key: ${formatJsonArray(v)}"
            else -> "$key: ${formatScalar(v)}"
        }
    } + " }"

    private fun formatJsonArray(list: JSONArrayValue): String {
       // The first element decides the format: a list whose first element is an object is printed
       // element by element as input objects, and any other list, or an empty one, uses the list's
       // own toStringLiteral.
       return if (list.list.isEmpty() || list.list.first() !is JSONObjectValue) list.toStringLiteral()
        else "[ " + list.list.joinToString(", ") { formatJsonObject(it as JSONObjectValue) } + " ]"
    }

    /**
     * Only StringValue is quoted, using Ktor's quote, which also escapes characters such as inner
     * quotes; all other values use toStringLiteral as is.
     */
    private fun formatScalar(value: Value): String = when (value) {
        is StringValue -> value.toStringLiteral().quote()
        else -> value.toStringLiteral()
    }

    private fun wrapInBlock(block: String, header: String): String {
        // No line carries trimMargin's | marker, so the literal's indentation stays in the output;
        // GraphQL ignores the extra whitespace.
        return """$header {
                     $block
                }""".trimMargin()
    }
}
