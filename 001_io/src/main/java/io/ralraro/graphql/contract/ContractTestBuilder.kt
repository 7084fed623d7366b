/*
 * Builds and runs GraphQL contract tests from a feature, and flattens a pattern into the JSON
 * object patterns it holds. toContractTests asks the feature for its tests, rewriting each
 * scenario's request headers from the example row and adding a NegativeResponseValidator to every
 * test. runContractTests runs that sequence against the executor and wraps the results.
 * collectObjectPatterns walks deferred names, lists and unions down to object patterns, and
 * resolveObjectPatterns supplies the resolver's newPatterns map for the name lookups.
 */
package io.ralraro.graphql.contract

import graphql.language.InputObjectTypeDefinition
import io.ralraro.core.Feature
import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.Row
import io.ralraro.core.value.StringValue
import io.ralraro.graphql.negative.NegativeResponseValidator
import io.ralraro.graphql.resolver.isNullable
import io.ralraro.test.ContractTest
import io.ralraro.test.ContractTestExecutionResult
import io.ralraro.test.TestExecutor

private const val maxLength: Int = 500_000
private const val ONE_OF_DIRECTIVE = "oneOf"

/**
 * Sample input
 *
 * Input: input InputWithOneOfDirective @oneOf {
 *    a: String
 *    b: String
 * }
 *
 * Output: {"anyOf": [
 *     {"a": String},
 *     {"b": String}
 * ]}
 */
private fun InputObjectTypeDefinition.buildInputPattern(pattern: Map<String, Pattern>): Pattern {
    return if(hasDirective(ONE_OF_DIRECTIVE)) AnyPattern(
        pattern.map { (name, pattern) -> JSONObjectPattern(pattern = mapOf(name to pattern)) },
        null,
        this.name,
        null,
        null,
        emptyMap()
    )
    else {
        JSONObjectPattern(pattern = pattern)
    }
}

fun resolveObjectPatterns(pattern: Pattern, resolver: Resolver): List<JSONObjectPattern> {
    return collectObjectPatterns(pattern, resolver.newPatterns)
}

fun collectObjectPatterns(pattern: Pattern, types: Map<String, Pattern>): List<JSONObjectPattern> {
    return when {
        pattern is DeferredPattern -> {
            // A deferred pattern is only a type name, so it is replaced by its definition from the
            // map, and an unknown name stops the walk with a ContractException.
            val target = types[pattern.pattern] ?: throw ContractException("Can't find pattern ${pattern.pattern}")
            collectObjectPatterns(target, types)
        }
        pattern is ListPattern -> collectObjectPatterns(pattern.pattern, types)
        // A nullable union is reduced to its first alternative that is not NullPattern, so the
        // null branch adds nothing to the result.
        pattern is AnyPattern && isNullable(pattern) -> collectObjectPatterns(pattern.pattern.first { it !is NullPattern }, types)
        // A union made only of type references yields the object patterns of every member, in
        // order; a union that mixes in other kinds falls through to the empty result.
        pattern is AnyPattern && pattern.pattern.all { it is DeferredPattern } -> pattern.pattern.flatMap { collectObjectPatterns(it, types) }
        pattern is JSONObjectPattern -> listOf(pattern)
        else -> emptyList()
    }
}

fun Feature.toContractTests(): Sequence<ContractTest> {
    return generateContractTests(emptyList()) { scenario, row -> withExampleHeaders(scenario, row)}.map { addGraphQLValidator(it) }
}

fun Feature.runContractTests(executor: TestExecutor): Results {
    val results = toContractTests().map { runTest(executor, it) }.map { toResult(it) }.toList()
    return Results(results)
}

private fun withExampleHeaders(scenario: Scenario, row: Row): Scenario {
    // Every example column except the request-body column becomes an exact-value header: for
    // columns Authorization and (REQUEST-BODY), only Authorization is kept, matching exactly that
    // row's value. The new headers pattern replaces the scenario's own headers rather than adding
    // to them.
    val headers = row.columnNames.filter { it != "(REQUEST-BODY)" }.associateWith { ExactValuePattern(StringValue(row.getField(it))) }.toMap()
    val headersPattern = HttpHeadersPattern(headers)

    return scenario.copy(httpRequestPattern = scenario.httpRequestPattern.copy(headersPattern = headersPattern))
}

private fun addGraphQLValidator(test: ContractTest): ContractTest {
    return test.plusValidator(NegativeResponseValidator())
}

private fun runTest(executor: TestExecutor, test: ContractTest): ContractTestExecutionResult = test.runTest(executor)

private fun toResult(result: ContractTestExecutionResult): Result = result.result
