package io.ralraro.graphql.pattern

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
import io.ralraro.graphql.specification.GraphQLFieldPattern
import io.ralraro.graphql.specification.getResponsePatternAgainstWithToValidateFields
import io.ralraro.graphql.value.BareValue

// Marks nullable fields of object patterns as optional keys
fun withOptionalKeys(resolver: Resolver): Resolver {
    val patternWithOptionalKeys = resolver.patterns.mapValues { (key, pattern) ->
        val newPattern = if (pattern is JSONObjectPattern) {
            val optionalKeys = pattern.pattern.mapKeys { (key, pattern) ->
                val pattern = pattern.let {
                    when (it) {
                        is GraphQLFieldPattern -> it.pattern
                        else -> it
                    }
                }

                // The nullability check looks through a GraphQLFieldPattern, but the entry keeps
                // the wrapper; for example, a field holding [String, Null] becomes "name?".
                if (pattern !is AnyPattern || !pattern.isNullable())
                    key
                else
                    "$key?"
            }

            pattern.copy(pattern = optionalKeys)
        } else pattern

        newPattern
    }

    return resolver.copy(patterns = patternWithOptionalKeys)
}

fun toRalraroValue(value: graphql.language.Value<graphql.language.Value<*>>?): io.ralraro.core.value.Value {
    return value.let {
        when (it) {
            is IntValue -> NumberValue(it.value.intValueExact())
            is StringValue -> io.ralraro.core.value.StringValue(it.value)
            is FloatValue -> NumberValue(it.value.toFloat())
            is BooleanValue -> io.ralraro.core.value.BooleanValue(it.isValue)
            is EnumValue -> BareValue(io.ralraro.core.value.StringValue(it.name))
            is ArrayValue -> JSONArrayValue(it.values.map(::toRalraroValue))
            is ObjectValue -> JSONObjectValue(it.objectFields.associate { it.name to toRalraroValue(it.value) })
            is NullValue -> io.ralraro.core.value.NullValue
            // A missing value is an error, unlike a GraphQL null literal, which maps to NullValue.
            null -> throw ContractException("Error, cannot convert null to a value")
            else -> TODO("Support for variable references has not been implemented yet")
        }
    }
}

internal const val SINGLE_SPACE = " "
internal const val NO_SPACE = ""
internal const val EMPTY_STRING = ""

internal fun addOptionality(pattern: Map<String, Pattern>): JSONObjectPattern = JSONObjectPattern(
        pattern.entries.associate { (key, pattern) ->
            val isNullable = pattern.isNullable()

            val keyName = if (isNullable) "$key?" else key
            keyName to pattern
        }
)

/**
 * Only a two-option union in which one option is NullPattern counts as nullable, so a three-option
 * union that includes null does not.
 */
internal fun Pattern.isNullable(): Boolean = this is AnyPattern && pattern.size == 2 && pattern.any { it is NullPattern }

internal fun matchSelectedFields(fieldsSelectedInRequest: List<GraphQLFieldValue>, query: String, responseObjectPattern: JSONObjectPattern, resolver: Resolver): Result {
    if (fieldsSelectedInRequest.isEmpty() && responseObjectPattern.pattern.isNotEmpty()) {
        val failureMessage = when {
            responseObjectPattern.typeAlias != null -> "At least one field from object type ${responseObjectPattern.typeAlias} should be selected in $query"
            else -> "Missing field in ${query} (available properties are ${responseObjectPattern.pattern.keys.joinToString(",")})"
        }

        return Result.Failure(failureMessage)
    }

    // __typename is never declared in the pattern, so it is excluded before the existence check.
    return fieldsSelectedInRequest.filter { it.name != "__typename" }.map {
        val fieldName = it.name

        if (fieldName !in responseObjectPattern.pattern.keys) {
            return@map Result.Failure("The field $fieldName selected in the query $query does not exist in the spec.", breadCrumb = fieldName)
        }

        // Every declared field is expected to be a GraphQLFieldPattern; any other pattern makes
        // this cast throw.
        val fieldPattern = responseObjectPattern.pattern.getValue(fieldName) as GraphQLFieldPattern

        val argumentsPattern: Map<String, Pattern> = fieldPattern.arguments.mapKeys { (key, typePattern) ->
            val isRequired = !typePattern.pattern.isNullable() && typePattern.defaultValue == null
            // The suffix is stripped before "?" is re-added so an already-optional key never
            // becomes "key??"; an argument with a default value is optional even when
            // non-nullable.
            if(!isRequired) "${key.removeSuffix("?")}?" else key.removeSuffix("?")

        }.mapValues {
            it.value.pattern
        }

        val requestArguments = JSONObjectValue(it.arguments)

        // Arguments are matched against a fresh Resolver, not the one passed in.
        val argumentValidation = JSONObjectPattern(argumentsPattern).matches(requestArguments, Resolver())

        if(!argumentValidation.isSuccess()) {
            return@map argumentValidation.breadCrumb(fieldName)
        }

        // A field without a sub-selection is accepted as a leaf.
        if (it.selectionSet.isEmpty())
            return@map Result.Success()

        val responsePatterns = getResponsePatternAgainstWithToValidateFields(fieldPattern.pattern, resolver)

        if(responsePatterns.isEmpty())
            return@map Result.Failure("Can't select field $fieldName as the queried value is not an object", breadCrumb = fieldName)

        val selectionSetValidationResults = responsePatterns.map { responsePattern ->
            matchSelectedFields(it.selectionSet, query, responsePattern, resolver).breadCrumb(fieldName)
        }

        // A union or interface yields several candidate patterns; the selection passes if it fits
        // any one of them, and otherwise all failures are reported together.
        val atLeastOneSubfieldSelectionValidationSucceeded = selectionSetValidationResults.any { selectionSetValidationResult ->
            selectionSetValidationResult is Result.Success
        }

        if(atLeastOneSubfieldSelectionValidationSucceeded)
            Result.Success()
        else
            Result.fromResults(selectionSetValidationResults)

    }.let(Result.Companion::fromResults)
}
