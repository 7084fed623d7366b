/*
 * Converts GraphQL literal argument nodes into core values, and checks a query's selection set
 * against object patterns. For each selected field it checks the arguments, then descends into
 * nested selections through the object patterns found behind the field. Whether a pattern is
 * nullable (a two-member AnyPattern with a null member) decides which keys get a trailing "?" and
 * so become optional, both for field arguments and for the object keys rewritten by
 * withOptionalKeys.
 */
package io.ralraro.graphql.response

import graphql.language.ArrayValue
import graphql.language.BooleanValue
import graphql.language.EnumValue
import graphql.language.FloatValue
import graphql.language.IntValue
import graphql.language.NullValue
import graphql.language.ObjectValue
import graphql.language.StringValue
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
import io.ralraro.graphql.contract.FieldPattern
import io.ralraro.graphql.contract.findObjectPatterns

const val SPACE = " "
const val EMPTY = ""
const val EMPTY_VALUE = ""

/**
 * Arrays and objects recurse element by element. An IntValue goes through intValueExact, so a
 * literal outside the Int range throws ArithmeticException rather than being truncated. A Kotlin
 * null throws ContractException, while an explicit GraphQL null literal maps to NullValue.
 */
fun toRalraroValue(argument: graphql.language.Value<*>?): Value {
    return when (argument) {
        null -> throw ContractException("Error, cannot convert null to a value")
        is IntValue -> NumberValue(argument.value.intValueExact())
        is StringValue -> io.ralraro.core.value.StringValue(argument.value)
        is FloatValue -> NumberValue(argument.value.toDouble())
        is BooleanValue -> io.ralraro.core.value.BooleanValue(argument.isValue)
        is EnumValue -> io.ralraro.graphql.value.EnumValue(
            io.ralraro.core.value.StringValue(argument.name)
        )
        is NullValue -> io.ralraro.core.value.NullValue
        is ArrayValue -> JSONArrayValue(argument.values.map {
            toRalraroValue(it)
        })
        is ObjectValue -> JSONObjectValue(argument.objectFields.associate {
            it.name to toRalraroValue(it.value)
        })
        else -> TODO("Support for variable references has not been implemented yet")
    }
}

fun matchSelectionSet(
    selectionSet: List<GraphQLFieldValue>,
    path: String,
    objectPattern: JSONObjectPattern,
    resolver: Resolver
): Result {
    // An empty selection fails only when the pattern has properties to choose from. The message
    // names the type alias when there is one, and lists the available keys otherwise.
    if (selectionSet.isEmpty() && objectPattern.pattern.isNotEmpty()){
        return Result.Failure(
            if(objectPattern.typeAlias != null) "At least one field from object type ${objectPattern.typeAlias} should be selected in $path"
            else "Missing field in $path (available properties are ${objectPattern.pattern.keys.joinToString(",")})"
        )
    }
    // __typename is skipped, so it never fails as an unknown field even though it is not a pattern
    // key.
    return selectionSet.filter { it.name != "__typename" }.map {
        if (!objectPattern.pattern.keys.contains(it.name)){
            // The field name is passed as the breadcrumb so the failure points at the offending
            // selection.
            Result.Failure("The field ${it.name} selected in the query $path does not exist in the spec.", null, it.name)
        } else {
            // Every key that matches a selection is assumed to hold a FieldPattern; any other
            // pattern type makes this cast throw ClassCastException.
            val fieldPattern = objectPattern.pattern.getValue(it.name) as FieldPattern

            // Keys are normalised so optionality comes only from the pattern and the default
            // value. For example, "limit?" with a non-nullable pattern and no default becomes the
            // required key "limit".
            val arguments =  fieldPattern.arguments.map { (key, argWDefault) ->
                val removedSuffixKey = key.removeSuffix("?")
                val suffix = if(argWDefault.pattern.isNullable() || argWDefault.defaultValue != null) "?" else ""
                "$removedSuffixKey$suffix" to argWDefault
            }.associate { it.first to it.second.pattern }

            val argumentPattern = JSONObjectPattern(arguments)
            // Arguments are checked with a fresh Resolver, so they do not see the patterns in the
            // given resolver.
            val argResults = argumentPattern.matches(JSONObjectValue(it.arguments), Resolver())
            // A failed argument check is returned immediately, so nested selections of that field
            // are not examined.
            if (!argResults.isSuccess()) argResults.breadCrumb(it.name)
            else if (it.selectionSet.isNotEmpty()) {
                // A field can resolve to several object patterns, so the nested selection is tried
                // against each candidate.
                fieldPattern.basePattern.findObjectPatterns(resolver).let { candidates ->
                    if (candidates.isEmpty()) Result.Failure(
                        "Can't select field ${it.name} as the queried value is not an object",
                        null,
                        it.name
                    )
                    else {
                        val candidateResults = candidates.map { candidate ->
                            matchSelectionSet(it.selectionSet, path, candidate, resolver).breadCrumb(it.name)
                        }
                        // One matching candidate is enough. Only when every candidate fails are
                        // all their failures combined.
                        if(candidateResults.any { it is Result.Success })
                            Result.Success()
                        else
                            Result.fromResults(candidateResults)
                    }
                }
            } else Result.Success()
        }
    }.let {
        Result.fromResults(it)
    }
}
/**
 * For example, "name" mapped to AnyPattern[String, Null] becomes "name?", while non-nullable
 * entries keep their keys.
 */
fun withOptionalKeys(pattern: Map<String, Pattern>): JSONObjectPattern {
    return JSONObjectPattern(pattern.map {
        if (it.value.isNullable()) "${it.key}?" to it.value
        else it.key to it.value
    }.toMap())
}

/**
 * Only an AnyPattern of exactly two members counts as nullable. A three-member AnyPattern that
 * includes NullPattern returns false.
 */
fun Pattern.isNullable(): Boolean = this is AnyPattern &&
        this.pattern.size == 2 &&
        this.pattern.any { it is NullPattern }

// Marks object keys optional where the field's underlying pattern is nullable; the field patterns themselves are kept.
private fun Resolver.withOptionalKeys(): Resolver =
    this.copy(
        patterns = this.patterns.mapValues {
            // Entries that are not JSONObjectPattern pass through unchanged. For FieldPattern
            // values, nullability is judged on the base pattern, not the wrapper.
            if (it.value is JSONObjectPattern) (it.value as JSONObjectPattern).let { objectPattern ->
                objectPattern.copy(pattern = objectPattern.pattern.mapKeys { (key, value) ->
                    val basePattern = if (value is FieldPattern) value.basePattern else value
                    if (basePattern is AnyPattern && basePattern.isNullable()) "$key?" else key
                })
            }
            else it.value
        }
    )
