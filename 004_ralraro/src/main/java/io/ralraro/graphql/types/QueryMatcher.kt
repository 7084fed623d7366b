/*
 * Checks that an expected response value has exactly the fields a GraphQL selection set asks for,
 * recursing through nested selections. matchValue dispatches on the value's shape. Arrays check
 * each element against the same fields, objects compare field names and then descend into fields
 * with their own selection, and null passes. matchObject and matchArray call back into matchValue,
 * so the three recurse together. The resolver and context are passed through unchanged, and
 * context only appears in failure messages.
 */
package io.ralraro.graphql.types

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.response.GraphQLFieldValue

/**
 * An empty field list means there is nothing to select, so any value succeeds, even a scalar. A
 * scalar with a non-empty selection throws rather than returning a failure.
 */
fun matchValue(value: Value, fields: List<GraphQLFieldValue>, resolver: Resolver, context: String): Result = fields.takeIf(List<*>::isNotEmpty)?.run {
    when(value) {
        is JSONArrayValue -> matchArray(value, fields, resolver, context)
        is JSONObjectValue -> matchObject(value, fields, resolver, context)
        is NullValue -> Result.Success()
        else -> throw ContractException("Cannot query for fields named ${fields.joinToString(", ") { it.name }} from type ${value.displayableType()}")
    }
} ?: Result.Success()

fun matchObject(value: JSONObjectValue, fields: List<GraphQLFieldValue>, resolver: Resolver, context: String): Result {

    val expectedFieldNames = fields.map { it.name }.toSet()
    val actualFieldNames = value.jsonObject.keys

    // Names are compared as sets, so order is ignored. For example, expected {id, name} against
    // actual {id, age} reports age as unexpected and name as missing.
    return if (expectedFieldNames != actualFieldNames) {
        val fieldsNotPresentInExpected = expectedFieldNames - actualFieldNames
        val fieldsNotPresentInExpectedFailure = if (fieldsNotPresentInExpected.isNotEmpty()) Result.Failure("Fields ${fieldsNotPresentInExpected.joinToString(", ")} missing in expected response to $context") else null

        val fieldsNotPresentInActual = actualFieldNames - expectedFieldNames
        val fieldsNotPresentInActualFailure = if (fieldsNotPresentInActual.isNotEmpty()) Result.Failure("Unexpected fields ${fieldsNotPresentInActual.joinToString(", ")} found in expected response to $context") else null

        // The sets differ, so at least one failure is present. Nested selections are not checked
        // until the names agree.
        Result.fromFailures(listOfNotNull(fieldsNotPresentInActualFailure, fieldsNotPresentInExpectedFailure))
    } else {
        // Only fields with a nested selection set need to be matched further
        fields.filter { it.selectionSet.isNotEmpty() }.map {
            // getValue cannot miss here, because both name sets are equal.
            matchValue(value.jsonObject.getValue(it.name), it.selectionSet, resolver, context)
        }.let(Result::fromResults)
    }
}

fun matchArray(value: JSONArrayValue, fields: List<GraphQLFieldValue>, resolver: Resolver, context: String): Result {
    // Every element, including a nested array, is matched against the same fields, and the element
    // results are combined by Result.fromResults.
    return value.list.map { matchValue(it, fields, resolver, context) }.let(Result::fromResults)
}
