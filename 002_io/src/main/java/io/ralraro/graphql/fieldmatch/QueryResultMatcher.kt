/*
 * Checks a JSON value against a GraphQL selection set. match dispatches on the value's type.
 * matchObject requires the object's keys to equal the selected field names exactly, then recurses
 * into fields that have their own selection sets. matchArray applies the same fields to each
 * element, and nested results are merged with Result.fromResults, while key only labels failure
 * messages.
 */
package io.ralraro.graphql.fieldmatch

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.query2.GraphQLFieldValue

fun match(value: Value, fields: List<GraphQLFieldValue>, resolver: Resolver, key: String): Result {
    // With no fields selected there is nothing to check, so any value, scalar included, passes.
    if(fields.isEmpty())
        return Result.Success()

    return when(value) {
        is JSONArrayValue -> matchArray(value, fields, resolver, key)
        is JSONObjectValue -> matchObject(value, fields, resolver, key)
        is NullValue -> {
            Result.Success()
        }
        else -> throw ContractException("Cannot query for fields named ${fields.joinToString(", ") { it.name }} from type ${value.displayableType()}")
    }
}

fun matchObject(value: JSONObjectValue, fields: List<GraphQLFieldValue>, resolver: Resolver, key: String): Result {
    val expectedKeys = fields.map { it.name }.toSet()
    val actualKeys = value.jsonObject.keys

    if(expectedKeys != actualKeys) {
        // Both differences are reported together; e.g. expected {id, name} against actual {id,
        // age} yields an unexpected-field failure for age and a missing-field failure for name.
        val missingKeyFailure = (expectedKeys - actualKeys).takeIf { it.isNotEmpty() }?.let {
            Result.Failure("Field/s '${it.joinToString(", ")}' missing in expected response to $key")
        }

        val unexpectedKeyFailure = (actualKeys - expectedKeys).takeIf { it.isNotEmpty() }?.let {
            Result.Failure("Unexpected field/s '${it.joinToString(", ")}' found in expected response to $key")
        }

        return Result.fromFailures(listOfNotNull(unexpectedKeyFailure, missingKeyFailure))
    }

    // getValue cannot fail here because the key sets were just shown to be equal.
    val enclosedFieldResults = fields.filter { it.selectionSet.isNotEmpty() }.map { match(value.jsonObject.getValue(it.name), it.selectionSet, resolver, key) }
    return Result.fromResults(enclosedFieldResults)
}

fun matchArray(value: JSONArrayValue, fields: List<GraphQLFieldValue>, resolver: Resolver, key: String): Result {
    return Result.fromResults(value.list.map { match(it, fields, resolver, key) })
}
