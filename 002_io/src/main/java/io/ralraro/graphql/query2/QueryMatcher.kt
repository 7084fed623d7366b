/*
 * Converts GraphQL literal values into the core Value model and checks a query's selected fields
 * against object patterns taken from the spec. matchQueryFields walks each selected field, matches
 * its arguments against a pattern built from the field's declared arguments, then recurses into
 * sub-selections for every object pattern the field's type resolves to. Optionality comes from
 * nullability: isNullablePattern recognizes a two-option pattern containing null, and
 * toNullableKeyResolver and toJsonObjectPattern use it to append "?" to keys.
 */
package io.ralraro.graphql.query2

import graphql.language.ArrayValue
import graphql.language.BooleanValue
import graphql.language.EnumValue
import graphql.language.FloatValue
import graphql.language.IntValue
import graphql.language.NullValue
import graphql.language.ObjectValue
import graphql.language.StringValue
import graphql.language.VariableReference
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.contract.GraphQLArgumentWithDefaultValue
import io.ralraro.graphql.contract.ObjectTypePattern
import io.ralraro.graphql.contract.resolveJsonObjectPatterns
import io.ralraro.graphql.value.BareValue

const val SPACE = " "
const val EMPTY_STRING = ""
const val BLANK = ""

// Appends "?" to the keys of object patterns whose values are nullable, marking them optional.
fun toNullableKeyResolver(resolver: Resolver): Resolver {
    val originalPatterns = resolver.patterns

    val patterns: Map<String, Pattern> = originalPatterns
        .mapValues { (_, pattern) ->
            if (pattern is JSONObjectPattern) {
                // Only keys are rewritten here; the value patterns stay as they were, and patterns
                // that are not JSONObjectPattern pass through unchanged.
                pattern.copy(
                    pattern = pattern.pattern.mapKeys { (key, pattern) ->
                        val pattern = if (pattern is ObjectTypePattern) pattern.pattern else pattern

                        if (pattern is AnyPattern && isNullablePattern(pattern)) {
                            "$key?"
                        } else {
                            key
                        }
                    }
                )
            } else
                pattern
        }

    return resolver.copy(patterns = patterns)
}

fun convertGraphqlValue(
    graphqlValue: graphql.language.Value<*>?,
    variables: Map<String, Value> = emptyMap(),
): Value {
    // A missing value fails at once, while a GraphQL null literal maps to the core NullValue
    // below.
    return when (val value = graphqlValue ?: throw ContractException("Error, cannot convert null to a value")) {
        is IntValue -> NumberValue(value.value.intValueExact())
        is FloatValue -> NumberValue(value.value.toDouble())
        is StringValue -> io.ralraro.core.value.StringValue(value.value)
        is BooleanValue -> io.ralraro.core.value.BooleanValue(value.isValue)
        is EnumValue -> BareValue(io.ralraro.core.value.StringValue(value.name))
        is NullValue -> io.ralraro.core.value.NullValue
        is ArrayValue ->
            JSONArrayValue(list = value.values.map { convertGraphqlValue(it, variables) })
        is ObjectValue ->
            JSONObjectValue(
                jsonObject = value.objectFields.associate { field ->
                    field.name to convertGraphqlValue(field.value, variables)
                })
        is VariableReference -> {
            // The same variables map is passed into nested arrays and objects, so references
            // resolve at any depth; an unknown name fails.
            variables[value.name] ?: throw ContractException("No value found in variables map for variable '${value.name}'")
        }
        else -> throw NotImplementedError("An operation is not implemented: Unable to process value of type '$graphqlValue'")
    }
}

fun toJsonObjectPattern(map: Map<String, Pattern>): JSONObjectPattern {
    // For example, {"id": AnyPattern[String, Null]} becomes {"id?": ...}, making the key optional.
    return JSONObjectPattern(map.mapKeys { (key, pattern) -> if (isNullablePattern(pattern)) "$key?"  else key })
}

// A nullable pattern is an AnyPattern of exactly two options, one of which is null.
fun isNullablePattern(pattern: Pattern): Boolean {
    // An AnyPattern with three options, one of them null, does not count as nullable here.
    return pattern is AnyPattern && pattern.pattern.size == 2 && pattern.pattern.any { it is NullPattern }
}

fun matchQueryFields(
    fields: List<GraphQLFieldValue>,
    queryName: String,
    pattern: JSONObjectPattern,
    resolver: Resolver
): Result {
    // An empty selection passes only when the pattern itself has no keys; the message names the
    // type alias when there is one.
    if (fields.isEmpty() && pattern.pattern.isNotEmpty()) {
        val message = if (pattern.typeAlias != null)
            "At least one field from object type ${pattern.typeAlias} should be selected in $queryName"
        else
            "Missing field in $queryName (available properties are ${pattern.pattern.keys.joinToString(",")})"
        return Result.Failure(message)
    }

    // __typename is skipped and always allowed; every other field yields one Result, and all of
    // them are combined at the end.
    return fields.filterNot { it.name == "__typename" }.map { fieldValue ->
        val fieldName = fieldValue.name

        if (fieldName !in pattern.pattern.keys) {
            Result.Failure("The field $fieldName selected in the query $queryName does not exist in the spec.", breadCrumb = fieldName)
        } else {
            // Spec fields are read as ObjectTypePattern, which carries both the field's type and
            // its argument declarations.
            val fieldDeclaration = pattern.pattern.getValue(fieldName) as ObjectTypePattern

            // Arguments that are nullable or have a default value are optional.
            val expectedArguments: Map<String, Pattern> =
                fieldDeclaration.arguments.mapKeys { (key, argument) ->
                    key.removeSuffix("?").let {
                        if (!isNullablePattern(argument.pattern) && argument.defaultValue == null)
                            it
                        else
                            "$it?"
                    }
                }.mapValues { it.value.pattern }

            val argumentsPattern = JSONObjectPattern(expectedArguments)

            // Arguments are matched with an empty Resolver, not the caller's resolver.
            val argumentsResult = argumentsPattern.matches(JSONObjectValue(fieldValue.arguments), Resolver())

            if (!argumentsResult.isSuccess()) {
                argumentsResult.breadCrumb(fieldName)
            } else if(fieldValue.selectionSet.isNotEmpty()) {
                // One field type can resolve to several object patterns, or to none when the type
                // is not an object.
                val objectPatterns = resolveJsonObjectPatterns(fieldDeclaration.pattern, resolver)

                if(objectPatterns.isEmpty()) {
                    Result.Failure("Can't select field $fieldName as the queried value is not an object", breadCrumb = fieldName)
                }
                else {
                    // The sub-selection passes if it matches any one resolved pattern; failures
                    // are combined only when every pattern fails.
                    objectPatterns.map { matchQueryFields(fieldValue.selectionSet, queryName, it, resolver).breadCrumb(fieldName) }.let { results ->
                        if (results.any { it is Result.Success }) Result.Success() else Result.fromResults(results)
                    }
                }
            } else {
                // A field with valid arguments and no sub-selection passes without further checks
                // on its type.
                Result.Success()
            }
        }
    }.let { results -> Result.fromResults(results) }
}
