/*
 * Parses a GraphQL query string into a document when the object is built, and works only with the
 * document's first operation definition. Its public methods split that operation into one request
 * per top-level field, list nested field paths, and rebuild the query text with variable values
 * written inline. Rebuilding runs downward: buildQuery calls formatField, which calls
 * formatArguments and formatSelections. Those reach formatArgument and formatObjectField, and
 * values end in formatValue, the formatJson helpers or formatScalar. The parsed document is the
 * only state, and no method changes it.
 */
package io.ralraro.graphql.query

import graphql.language.Argument
import graphql.language.Document
import graphql.language.Field
import graphql.language.ListType
import graphql.language.NonNullType
import graphql.language.ObjectField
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
import io.ralraro.graphql.resolver.GraphQLRequestDetails
import io.ralraro.graphql.resolver.toValue

class GraphqlQuery(val query: String) {
    /**
     * Parsed once here, so a query with bad syntax fails at construction rather than on a later
     * call.
     */
    private val document: Document = Parser().parseDocument(query)

    /**
     * Fails on an empty selection set or when the first selection is not a plain field. For { user
     * { id address { city } } } the result is [id, address.city, address].
     */
    fun getFirstFieldPaths(): List<String> {
        val field = getOperationDefinition().selectionSet.selections.first() as Field

        return collectFieldPaths(field)
    }

    fun getFirstField(): Field {
        return getOperationDefinition().selectionSet.selections.first() as Field
    }

    /**
     * Counts every top-level selection, fragments included, not just fields.
     */
    fun hasMultipleFields() =
        getOperationDefinition().selectionSet.selections.size > 1

    fun buildRequests(
        body: JSONObjectValue,
        request: HttpRequest
    ): Map<GraphQLRequestDetails, HttpRequest> {
        // Builds one copy of the request per top-level field. Each copy keeps the other body
        // entries, and the map plus puts the field's own query string under "query", replacing any
        // query already there.
        return getScenarios().values.associateWith { details ->
            request.copy(body = JSONObjectValue(body.jsonObject + mapOf("query" to StringValue(details.toQueryString()))))
        }
    }

    fun buildQuery(variables: Map<String, Value>): String {
        // With no variables the original text is returned as written, including its variable
        // declarations.
        if (variables.isEmpty()) return query

        val operation = getOperationDefinition()
        // Keyed by variable name, so formatArgument can find a variable's declared type and decide
        // whether to quote it.
        val definitions = operation.variableDefinitions.associateBy { it.name }
        // Any operation type other than query is written as mutation.
        val operationType = if (operation.operation == OperationDefinition.Operation.QUERY) "query" else "mutation"
        // Only field selections are written. The operation name, variable definitions and fragment
        // spreads are left out of the rebuilt text.
        val fields = operation.selectionSet.getSelectionsOfType(Field::class.java)

        val fieldsString = fields.joinToString(" ") { field ->
            formatField(field, variables, definitions)
        }

        return """$operationType {
                     $fieldsString
                }""".trimMargin()
    }

    fun getScenarios(): Map<Field, GraphQLRequestDetails> {
        val operation = getOperationDefinition()
        val fields = operation.selectionSet.selections.filterIsInstance<Field>()

        // A selection set holding only fragments counts as empty here.
        if (fields.isEmpty()) {
            throw ContractException("No query found in the request definition (empty selection set)")
        }

        return fields.associateWith { field -> GraphQLRequestDetails.fromField(field, operation) }
    }

    private fun getOperationDefinition(): OperationDefinition {
        // Fragment definitions are skipped, and later operations are ignored.
        return document.definitions.filterIsInstance<OperationDefinition>().firstOrNull()
            ?: throw ContractException("Definition not found in request")
    }

    // Unwraps list and non-null wrappers down to the named type
    private fun typeName(type: Type<*>): String {
        // For [String!]! the wrappers peel as NonNull, then List, then NonNull, leaving "String".
        // A TypeName with a null name gives an empty string.
        return when (type) {
            is ListType -> typeName(type.type)
            is NonNullType -> {
                val inner = type.type
                when (inner) {
                    is ListType -> typeName(inner)
                    else -> (inner as TypeName).name ?: ""
                }
            }
            else -> (type as TypeName).name ?: ""
        }
    }

    private fun formatField(
        field: Field,
        variables: Map<String, Value>,
        definitions: Map<String, VariableDefinition>
    ): String {
        // Arguments are joined with commas inside parentheses, and a field with no arguments gets
        // no parentheses.
        val fieldArgs = if (field.arguments.isEmpty()) "" else "(" + formatArguments(field, variables, definitions) + ")"
        val selectionSets = field.selectionSet?.let { "{ ${formatSelections(it, variables, definitions)} }" } ?: ""
        val aliasString = field.alias?.let { "$it: " } ?: ""
        // A top-level field is written as alias, name, arguments, then its braced selections,
        // always followed by a space.
        return "$aliasString${field.name}$fieldArgs $selectionSets "
    }

    // Dotted paths of all nested fields, children listed before their parent
    private fun collectFieldPaths(field: Field, prefix: String = ""): List<String> {
        // A leaf field has no selection set, so it adds no paths.
        val selections = field.selectionSet?.selections ?: return emptyList()

        return selections.filterIsInstance<Field>().flatMap { childField ->
            val path = prefix + childField.name

            // The child's own path comes after all of its descendants' paths, so parents follow
            // their children.
            collectFieldPaths(childField, "$path.") + path
        }
    }

    private fun formatArguments(
        field: Field,
        variables: Map<String, Value>,
        definitions: Map<String, VariableDefinition>
    ): String {
        return field.arguments.joinToString(",") { arg ->
            formatArgument(arg, variables, definitions)
        }
    }

    private fun formatSelections(
        selectionSet: SelectionSet,
        variables: Map<String, Value>,
        definitions: Map<String, VariableDefinition>,
        indent: String = " "
    ): String {
        // Nested fields go one per line. Each deeper level passes its indent plus two spaces, so
        // depth two gets three spaces.
        return selectionSet.getSelectionsOfType(Field::class.java).joinToString("\n") { field ->
            formatNestedField(indent, field, variables, definitions)
        }
    }

    private fun formatValue(value: graphql.language.Value<*>, variables: Map<String, Value>): String {
        // Variable references are resolved against the map before formatting, so objects and lists
        // come out in GraphQL input syntax, not JSON.
        return when (val resolved = toValue(value, variables)) {
            is JSONObjectValue -> formatJsonObject(resolved)
            is JSONArrayValue -> formatJsonArray(resolved)
            else -> formatScalar(resolved)
        }
    }

    private fun formatObjectFields(
        value: graphql.language.Value<*>,
        variables: Map<String, Value>,
        definitions: Map<String, VariableDefinition>
    ): String {
        val fields = (value as ObjectValue).objectFields
        return fields.joinToString(",") { field -> formatObjectField(field, variables, definitions) }
    }

    private fun formatJsonObject(value: JSONObjectValue): String {
        val fields = value.jsonObject.entries.joinToString(", ") { entry -> formatJsonEntry(entry) }
        return "{ $fields }"
    }

    private fun formatJsonArray(value: JSONArrayValue): String {
        // Empty lists and lists of scalars use the value's own literal form. Only the first item
        // decides which form is used.
        if (value.list.isEmpty()) return value.toStringLiteral()
        if (value.list.first() !is JSONObjectValue) return value.toStringLiteral()

        val items = value.list.joinToString(", ") { item -> formatJsonValue(item) }
        return "[ $items ]"
    }

    private fun formatScalar(value: Value): String {
        if (value is StringValue) {
            // The string is wrapped in double quotes with escaping, so hello becomes "hello".
            return value.toStringLiteral().quote()
        }

        return value.toStringLiteral()
    }

    private fun formatNestedField(
        indent: String,
        field: Field,
        variables: Map<String, Value>,
        definitions: Map<String, VariableDefinition>
    ): String {
        val nested = field.selectionSet?.let { formatSelections(it, variables, definitions, "$indent  ") }
        // A nested field keeps its alias and its arguments, with variables inlined as at the top level.
        val aliasString = field.alias?.let { "$it: " } ?: ""
        val fieldArgs = if (field.arguments.isEmpty()) "" else "(" + formatArguments(field, variables, definitions) + ")"
        // A field whose selections are missing or blank is written without braces.
        return if (nested.isNullOrBlank()) {
            "$indent$aliasString${field.name}$fieldArgs"
        } else {
            "$indent$aliasString${field.name}$fieldArgs {\n$nested\n$indent}"
        }
    }

    private fun formatArgument(
        argument: Argument,
        variables: Map<String, Value>,
        definitions: Map<String, VariableDefinition>
    ): String {
        return when (argument.value) {
            is ObjectValue -> {
                val properties = formatObjectFields(argument.value, variables, definitions)
                "${argument.name}: { $properties }"
            }
            is VariableReference -> {
                val name = (argument.value as VariableReference).name
                // A variable missing from the map falls back to formatValue on the reference
                // itself.
                val value = variables[name] ?: return "${argument.name}: ${formatValue(argument.value, variables)}"
                when (value) {
                    is JSONObjectValue -> "${argument.name}: ${formatJsonObject(value)}"
                    is JSONArrayValue -> "${argument.name}: ${formatJsonArray(value)}"
                    else -> {
                        // String and ID variables need quoting; other scalars are written as literals
                        val type = definitions[name]?.type?.let(::typeName)
                        // Variables declared as ID! or String unwrap to ID or String and are
                        // quoted. An Int value 5 is written as 5, and an undeclared variable is
                        // never quoted.
                        if (type == "String" || type == "ID") {
                            "${argument.name}: ${formatScalar(value)}"
                        } else {
                            "${argument.name}: ${value.toStringLiteral()}"
                        }
                    }
                }
            }
            else -> {
                "${argument.name}: ${formatValue(argument.value, variables)}"
            }
        }
    }

    private fun formatObjectField(
        field: ObjectField,
        variables: Map<String, Value>,
        definitions: Map<String, VariableDefinition>
    ): String {
        return when (field.value) {
            is ObjectValue -> {
                "${field.name}: { ${formatObjectFields(field.value, variables, definitions)} }"
            }
            is VariableReference -> {
                // An unresolved variable goes through formatScalar on whatever toValue returns for
                // the reference.
                val name = (field.value as VariableReference).name
                // Object-field variables go through formatValue, so a string is quoted whatever
                // its declared type, and an object or list is written in GraphQL input syntax.
                val value = variables[name]?.let { formatValue(field.value, variables) } ?: formatScalar(toValue(field.value, variables))
                "${field.name}: $value"
            }
            else -> "${field.name}: ${formatScalar(toValue(field.value, variables))}"
        }
    }

    private fun formatJsonEntry(entry: Map.Entry<String, Value>): String {
        // Keys are written unquoted, matching GraphQL input object syntax. For example
        // {"name":"a"} becomes { name: "a" }.
        return when (val field = entry.value) {
            is JSONObjectValue -> "${entry.key}: ${formatJsonObject(field)}"
            is JSONArrayValue -> "${entry.key}: ${formatJsonArray(field)}"
            else -> "${entry.key}: ${formatScalar(field)}"
        }
    }

    private fun formatJsonValue(value: Value): String {
        // Called only for lists whose first item is an object; each item is cast to an object.
        return formatJsonObject(value as JSONObjectValue)
    }
}
