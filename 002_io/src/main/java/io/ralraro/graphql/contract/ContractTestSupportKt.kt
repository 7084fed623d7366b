/*
 * Finds the JSON object patterns reachable from a pattern, and builds and runs contract tests for
 * a feature. The collector follows named references through the resolver's new patterns, list item
 * patterns, the non-null member of a nullable union and every member of a union made only of
 * references. Test generation replaces each scenario's request headers with values from an example
 * row and adds an error-response validator to every test. Running the tests gathers each test's
 * result into one Results.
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
import io.ralraro.graphql.query2.isNullablePattern
import io.ralraro.graphql.report2.ErrorResponseValidator
import io.ralraro.test.ContractTest
import io.ralraro.test.TestExecutor

fun resolveJsonObjectPatterns(pattern: Pattern, resolver: Resolver): List<JSONObjectPattern> =
    collectJsonObjectPatterns(pattern, resolver.newPatterns)

fun collectJsonObjectPatterns(pattern: Pattern, newPatterns: Map<String, Pattern>): List<JSONObjectPattern> {
    return when {
        // A reference is looked up by name in newPatterns and collected in its place; a name that
        // is not there throws ContractException rather than giving an empty list.
        pattern is DeferredPattern -> collectJsonObjectPatterns(
            pattern = newPatterns[pattern.pattern]
                ?: throw ContractException("Can't find pattern ${pattern.pattern}"),
            newPatterns = newPatterns
        )
        pattern is ListPattern -> collectJsonObjectPatterns(pattern.pattern, newPatterns)
        // For a nullable union, such as NullPattern together with a reference, only the first
        // non-null member is followed.
        pattern is AnyPattern && isNullablePattern(pattern) -> {
            val actualPattern = pattern.pattern.first { it !is NullPattern }
            collectJsonObjectPatterns(actualPattern, newPatterns)
        }
        // a union made only of references is resolved member by member
        pattern is AnyPattern && pattern.pattern.all { it is DeferredPattern } -> {
            pattern.pattern.flatMap { item -> collectJsonObjectPatterns(item, newPatterns) }
        }
        // An object pattern is the only base case that yields a result; scalars and any other
        // pattern give an empty list.
        pattern is JSONObjectPattern -> listOf(pattern)
        else -> emptyList()
    }
}

private const val MAX_ITEMS = 500000

fun Feature.generateContractTests(): Sequence<ContractTest> {

    // The headers pattern is replaced, not merged: every row column except "(REQUEST-BODY)"
    // becomes a header that must equal the row's value exactly, e.g. column "Authorization" with
    // value "abc" matches only "abc".
    return generateContractTests(emptyList()) { scenario, row ->
        scenario.copy(
            httpRequestPattern = scenario.httpRequestPattern.copy(
                headersPattern = HttpHeadersPattern(row.columnNames.filter { key -> key != "(REQUEST-BODY)" }.associate { key ->
                    key to ExactValuePattern(StringValue(row.getField(key)))
                })
            )
        )
    }.map {
        it.plusValidator(ErrorResponseValidator())
    }
}

fun Feature.runContractTests(
    testExecutor: TestExecutor
): Results {
    // The test sequence is lazy, so toList is what makes every test run, one after another.
    return generateContractTests().map { it.runTest(testExecutor) }.map { it.result }.let { Results(it.toList()) }
}
