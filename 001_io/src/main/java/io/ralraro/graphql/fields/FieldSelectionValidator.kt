/*
 * Checks a response value against a GraphQL-style field selection, level by level. validateValue
 * branches on the kind of value. Arrays check every element against the same selection. Objects
 * must hold exactly the selected keys before the code descends into the fields that have their own
 * sub-selection. Null always passes. Results from each level are merged with Result.fromResults.
 */
package io.ralraro.graphql.fields

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.resolver.GraphQLFieldValue

/**
 * An empty selection marks a leaf, so any value passes; a non-null scalar with a non-empty
 * selection throws instead of returning a failure.
 */
fun validateValue(value: Value, fields: List<GraphQLFieldValue>, resolver: Resolver, context: String): Result {
    if (fields.isEmpty())
        return Result.Success()

    return when(value) {
        is JSONArrayValue -> validateArray(value, fields, resolver, context)
        is JSONObjectValue -> validateObject(value, fields, resolver, context)
        is NullValue -> Result.Success()
        else -> throw ContractException("Cannot query for fields named ${fields.joinToString(", ") { it.name }} from type ${value.displayableType()}")
    }
}

fun validateObject(value: JSONObjectValue, fields: List<GraphQLFieldValue>, resolver: Resolver, context: String): Result {
    val contractFieldNames = fields.map { it.name }.toSet()
    val responseFieldNames = value.jsonObject.keys

    // The response must contain exactly the selected fields, no more and no fewer
    if(contractFieldNames != responseFieldNames) {
        // For a selection {id, name} and a response {id, extra}, this reports 'name' as missing
        // and 'extra' as unexpected, with the unexpected failure listed first.
        val fieldsMissingInResponse = (contractFieldNames - responseFieldNames).takeIf { it.isNotEmpty() }?.let {
            Result.Failure("Field/s '${it.joinToString(", ")}' missing in expected response to $context")
        }
        val fieldsMissingInContract = (responseFieldNames - contractFieldNames).takeIf { it.isNotEmpty() }?.let {
            Result.Failure("Unexpected field/s '${it.joinToString(", ")}' found in expected response to $context")
        }

        return Result.fromFailures(listOfNotNull(fieldsMissingInContract, fieldsMissingInResponse))
    }

    // Recurse only into fields that have their own selection set
    val results = fields.filter { it.selectionSet.isNotEmpty() }
        .map { validateValue(value.jsonObject.getValue(it.name), it.selectionSet, resolver, context) }

    return Result.fromResults(results)
}

fun validateArray(value: JSONArrayValue, fields: List<GraphQLFieldValue>, resolver: Resolver, context: String): Result {
    return Result.fromResults(value.list.map { validateValue(it, fields, resolver, context) })
}
