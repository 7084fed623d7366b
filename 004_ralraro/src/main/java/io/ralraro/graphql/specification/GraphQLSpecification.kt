/*
 * Finds the JSON object patterns a GraphQL response should be checked against, and builds and runs
 * GraphQL contract tests for a feature. The lookup recursively unwraps deferred references, lists,
 * nullable unions and unions of deferred types until it reaches object patterns. Test generation
 * turns example columns into exact headers and attaches a GraphQL response validator; execution
 * runs those tests and collects their results.
 */
package io.ralraro.graphql.specification

import io.ralraro.core.Feature
import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.StringValue
import io.ralraro.graphql.pattern.isNullable
import io.ralraro.graphql.test.GraphQLContractTestResponseValidator
import io.ralraro.test.ContractTest
import io.ralraro.test.TestExecutor

fun getResponsePatternAgainstWithToValidateFields(
    responsePayloadPattern: Pattern,
    resolver: Resolver
): List<JSONObjectPattern> {
    // Deferred names are resolved through the resolver's newPatterns map.
    return getResponsePatternAgainstWithToValidateFields(
        responsePayloadPattern,
        resolver.newPatterns
    )
}

fun getResponsePatternAgainstWithToValidateFields(
    responsePayloadPattern: Pattern,
    objectTypes: Map<String, Pattern>
): List<JSONObjectPattern> {
    return when {
        responsePayloadPattern is DeferredPattern -> {
            // A deferred pattern is looked up by its name, and an unknown name throws
            // ContractException.
            val pattern = objectTypes[responsePayloadPattern.pattern]
                ?: throw ContractException("Can't find pattern ${responsePayloadPattern.pattern}")
            getResponsePatternAgainstWithToValidateFields(pattern, objectTypes)
        }

        responsePayloadPattern is ListPattern -> {
            getResponsePatternAgainstWithToValidateFields(responsePayloadPattern.pattern, objectTypes)
        }

        responsePayloadPattern is AnyPattern && isNullable(responsePayloadPattern) -> {
            // Only the first non-null member of a nullable union is followed.
            getResponsePatternAgainstWithToValidateFields(responsePayloadPattern.pattern.first { it !is NullPattern }, objectTypes)
        }

        // When every union member is deferred, the object patterns of all members are concatenated
        // in member order.
        responsePayloadPattern is AnyPattern && responsePayloadPattern.pattern.all { it is DeferredPattern } -> {
            responsePayloadPattern.pattern.flatMap {
                getResponsePatternAgainstWithToValidateFields(it, objectTypes)
            }
        }

        else -> {
            // For example, a list of deferred Person that resolves to an object pattern returns
            // just that object, while a scalar pattern yields an empty list.
            when (responsePayloadPattern) {
                is JSONObjectPattern -> {
                    listOf(responsePayloadPattern)
                }

                else -> {
                    emptyList()
                }
            }
        }
    }
}

fun Feature.generateGraphQLContractTests(): Sequence<ContractTest> {
    return this.generateContractTests(emptyList()) { scenario, row ->
        // Every example column except the request body becomes an exact-value header
        val headerPattern = row.columnNames
            .filter { columnName -> columnName != "(REQUEST-BODY)"
            }
            .associateWith { headerName ->
                ExactValuePattern(StringValue(row.getField(headerName)))
            }.let { HttpHeadersPattern(it) }

        // Only the request's headers pattern is replaced; the rest of the scenario is copied as it
        // was.
        scenario.copy(httpRequestPattern = scenario.httpRequestPattern.copy(headersPattern = headerPattern))
    }.map { contractTest -> contractTest.plusValidator( GraphQLContractTestResponseValidator() )}
}

fun Feature.executeGraphQLContractTests(testExecutor: TestExecutor): Results {
    // The sequence is lazy, so tests run one after another only when toList is reached, and only
    // the first element of each runTest pair is kept.
    val testResults = this.generateGraphQLContractTests()
        .map { it.runTest(testExecutor) }
        .map { it.first }
        .toList()

    return Results(testResults)
}
