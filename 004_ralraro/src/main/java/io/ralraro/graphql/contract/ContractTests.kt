/*
 * Builds GraphQL contract tests from a Feature and runs them, and separately gathers the JSON
 * object patterns reachable from a pattern. collectObjectPatterns walks a pattern tree
 * recursively, resolving deferred names through the resolver's pattern map. contractTests turns
 * each scenario and example row into a test carrying a GraphQL response validator, and
 * runContractTests executes those tests through the given executor and gathers the outcomes into
 * Results.
 */
package io.ralraro.graphql.contract

import io.ralraro.core.Feature
import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.Resolver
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
import io.ralraro.graphql.response.isNullable
import io.ralraro.graphql.test.GraphQLContractTestResponseValidator
import io.ralraro.test.ContractTest
import io.ralraro.test.TestExecutor

private const val threshold = 500000

fun findObjectPatterns(pattern: Pattern, resolver: Resolver): List<JSONObjectPattern> {
    return collectObjectPatterns(pattern, resolver.newPatterns)
}

fun collectObjectPatterns(
    pattern: Pattern,
    patterns: Map<String, Pattern>,
): List<JSONObjectPattern> = when {
    // A deferred pattern is looked up by name in the map and walked in its place; an unknown name
    // throws ContractException.
    pattern is DeferredPattern -> collectObjectPatterns(
        patterns[pattern.pattern]
            ?: throw ContractException("Can't find pattern ${pattern.pattern}"),
        patterns,
    )

    pattern is ListPattern -> collectObjectPatterns(pattern.pattern, patterns)
    // For a nullable choice, only the first option that isn't a NullPattern is walked; first
    // throws if every option is a NullPattern.
    pattern is AnyPattern && pattern.isNullable -> collectObjectPatterns(
        pattern.pattern.first { it !is NullPattern },
        patterns,
    )

    // Options of a non-nullable choice are flattened only when none is deferred; a choice holding
    // any DeferredPattern falls through to the empty result.
    pattern is AnyPattern && pattern.pattern.none { it is DeferredPattern } -> pattern.pattern.flatMap {
        collectObjectPatterns(it, patterns)
    }

    pattern is JSONObjectPattern -> listOf(pattern)
    else -> emptyList()
}

/**
 * Headers are folded with map plus, so a repeated column name keeps its last value.
 */
fun Feature.contractTests(): Sequence<ContractTest> =
    generateContractTests(emptyList()) { scenario, row ->
        // Every example column except the request body becomes an exact-valued header
        scenario.copy(
            httpRequestPattern = scenario.httpRequestPattern.copy(
                headersPattern = HttpHeadersPattern(
                    row.columnNames.filter { it != "(REQUEST-BODY)" }.fold(mapOf<String, Pattern>()) { out, header ->
                        out + mapOf(header to ExactValuePattern(StringValue(row.getField(header))))
                    }
                )
            )
        )
    }.map { it.plusValidator(GraphQLContractTestResponseValidator()) }

/**
 * The sequence is lazy, so each test runs only as toList pulls it, and only the first element of
 * each runTest pair is kept.
 */
fun Feature.runContractTests(executor: TestExecutor): Results {
    return Results(
        results = contractTests().map {
            it.runTest(executor)
        }.map { it.first }.toList()
    )
}
