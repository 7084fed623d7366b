/*
 * Turns graphql-java AST values into the core Value model and checks a query's selection set
 * against object patterns. matchSelection walks the selected fields one by one. For each field it
 * checks that the field exists in the pattern, then matches the field's arguments, then recurses
 * into any nested selection for every object pattern the field type resolves to. Nullable patterns
 * get a trailing "?" on their keys so that the matching treats them as optional. Object patterns
 * are resolved through resolver, while argument values are matched with matchResolver.
 */
package io.ralraro.graphql.resolver

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.contract.GraphQLFieldPattern
import io.ralraro.graphql.contract.resolveObjectPatterns
import io.ralraro.graphql.value.BareValue

const val EMPTY_TEXT: String = ""

const val SPACE: String = " "

const val EMPTY: String = ""

// Marks the keys of nullable fields in object patterns as optional by suffixing them with "?"
private fun Resolver.optionalizeKeys(): Resolver {
    val newPattern = mutableMapOf<String, Pattern>()

    for ((typeName, valueType) in this.patterns) {
        val newValueType: Pattern = when (valueType) {
            is JSONObjectPattern -> {
                val newTypeMap = mutableMapOf<String, Pattern>()
                for ((field, fieldPattern) in valueType.pattern) {
                    val wrappedPattern = if (fieldPattern is GraphQLFieldPattern) fieldPattern.wrappedPattern else fieldPattern
                    // The field is marked optional when its unwrapped pattern is nullable, but the
                    // stored value stays the original, possibly wrapped, fieldPattern.
                    val newField = if (wrappedPattern is AnyPattern && wrappedPattern.isNullable()) "$field?" else field
                    newTypeMap[newField] = fieldPattern
                }
                valueType.copy(pattern = newTypeMap)
            }
            else -> valueType
        }
        newPattern[typeName] = newValueType
    }

    return this.copy(patterns = newPattern)
}

/**
 * Converts values recursively, passing the same variables map down into arrays and object fields.
 */
fun graphql.language.Value<graphql.language.Value<*>>?.toValue(variables: Map<String, Value> = emptyMap()): Value {
    return when (this) {
        is graphql.language.IntValue -> NumberValue(this.value.intValueExact())
        is graphql.language.FloatValue -> NumberValue(this.value.toDouble())
        is graphql.language.StringValue -> StringValue(this.value ?: EMPTY_TEXT)
        is graphql.language.BooleanValue -> BooleanValue(isValue)
        is graphql.language.EnumValue -> BareValue(StringValue(name))
        is graphql.language.NullValue -> NullValue
        null -> throw ContractException("Error, cannot convert null to a value")
        is graphql.language.ArrayValue -> JSONArrayValue(values.map { value -> value.toValue(variables) })
        is graphql.language.ObjectValue -> JSONObjectValue(objectFields.associate { field -> field.name to field.value.toValue(variables) })
        is graphql.language.VariableReference -> variables[this.name] ?: throw ContractException("No value found in variables map for variable '${this.name}'")
        else -> TODO("Unable to process value of type '$this'")
    }
}

/**
 * For example, "id" mapped to a nullable pattern becomes the key "id?", while a non-nullable
 * "name" keeps its key.
 */
fun Map<String, Pattern>.toJsonPattern(): JSONObjectPattern {
    return JSONObjectPattern(this.map { (name, pattern) ->
        if (pattern.isNullable()) "$name?" to pattern else name to pattern
    }.toMap())
}

/**
 * True only for an AnyPattern with exactly two alternatives where one is NullPattern, so a
 * String-or-null pattern counts but a three-way union containing null does not.
 */
fun Pattern.isNullable(): Boolean = this is AnyPattern && this.pattern.size == 2 && this.pattern.any { it is NullPattern }


fun matchSelection(selections: List<GraphQLFieldValue>, queryName: String, pattern: JSONObjectPattern, resolver: Resolver, matchResolver: Resolver): Result {
    // An empty selection is accepted only when the object pattern itself has no fields.
    if(selections.isEmpty() && pattern.pattern.isNotEmpty()) {
        val message = when(pattern.typeAlias) {
            null -> "Missing field in $queryName (available properties are ${pattern.pattern.keys.joinToString(",")})"
            else -> "At least one field from object type ${pattern.typeAlias} should be selected in $queryName"
        }

        return Result.Failure(message)
    }

    // "__typename" is skipped because it is never among the pattern's keys, so it would otherwise
    // fail the existence check.
    return Result.fromResults(selections.filterNot { it.name == "__typename" }.map { selection ->
        val fieldName = selection.name

        when {
            fieldName !in pattern.pattern -> Result.Failure("The field $fieldName selected in the query $queryName does not exist in the spec.", breadCrumb = fieldName)

            else -> {
                // Requires every field in an object pattern to be a GraphQLFieldPattern, or the
                // cast throws.
                val fieldPattern = pattern.pattern.getValue(fieldName) as GraphQLFieldPattern
                val patterns: MutableMap<String, Pattern> = mutableMapOf()

                fieldPattern.arguments.forEach { (name, definition) ->
                    val key = if (!definition.pattern.isNullable() && definition.defaultValue == null) name.removeSuffix("?") else name.removeSuffix("?") + "?"

                    patterns[key] = definition.pattern
                }

                val argumentsResult = JSONObjectPattern(patterns).matches(JSONObjectValue(selection.arguments), matchResolver)

                when {
                    !argumentsResult.isSuccess() -> argumentsResult.breadCrumb(fieldName)
                    selection.selectionSet.isNotEmpty() -> {

                        // An empty list means the field's type resolves to no object pattern, so a
                        // nested selection cannot apply.
                        when (val fieldType = fieldPattern.wrappedPattern.resolveObjectPatterns(resolver)) {
                            emptyList<JSONObjectPattern>() -> Result.Failure("Can't select field $fieldName as the queried value is not an object", breadCrumb = fieldName)
                            else -> {
                                val results = fieldType.map {
                                    matchSelection(selection.selectionSet, queryName, it, resolver, matchResolver).breadCrumb(fieldName)
                                }

                                // With several candidate object types, one successful match is
                                // enough; otherwise the failures from every candidate are
                                // combined.
                                if (results.any { it is Result.Success }) {
                                    Result.Success()
                                }
                                else Result.fromResults(results)
                            }
                        }
                    }

                    else -> Result.Success()
                }
            }
        }
    })
}
