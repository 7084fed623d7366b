/*
 * Checks whether a newer GraphQL contract still works with clients and servers built against an
 * older one. compare pairs the two features' scenarios by name and fails at once if any older
 * operation is missing from the newer feature. For each pair, compareScenarioPairs matches
 * requests generated from the older scenario against the newer one, and responses generated from
 * the newer scenario against the older one. The two MismatchMessages objects word failures in
 * older/newer terms for each direction. Failing results are merged into one report in which
 * request-body paths are relabelled as arguments.
 */
package io.ralraro.graphql.comparison

import io.ralraro.core.Feature
import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.IFeature
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.Scenario
import io.ralraro.core.defaultStrategies
import io.ralraro.core.mismatchResult
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.valueError
import io.ralraro.core.value.Value

class FeatureComparator {
    companion object {
        /**
         * Used when the older scenario checks a response generated from the newer one, so
         * "expected" always means the older side and "actual" the newer side.
         */
        private val responseMessages =
            object : MismatchMessages {
                override fun expectedKeyWasMissing(
                    keyType: String,
                    key: String,
                ): String = "Expected $keyType $key was missing in the newer response"

                override fun mismatchMessage(
                    expectedType: String,
                    actualType: String,
                ): String {
                    // A "null" actual type means the newer side allows null, e.g. expected
                    // "string" with actual "null" reads "This is string in the older response but
                    // nullable string in the newer response".
                    val actualOutput = if (actualType == "null") "nullable $expectedType" else actualType
                    val expectedOutput =
                        when (expectedType) {
                            "JSON object" -> "GraphQL object"
                            else -> expectedType
                        }

                    return "This is $expectedOutput in the older response but $actualOutput in the newer response"
                }

                override fun unexpectedKey(
                    keyType: String,
                    key: String,
                ): String = "Did not expect to see $keyType $key in the newer response"

                override fun valueMismatchFailure(
                    expectedType: String,
                    value: Value?,
                    mismatchMessages: MismatchMessages,
                ): Result.Failure {
                    val actualValueType: String = value?.displayableType() ?: "null"

                    // Equal type names mean the mismatch lies in the value itself, so the
                    // valueError text stands in for the actual type; otherwise the two type names
                    // are reported.
                    return if (expectedType == actualValueType) {
                        mismatchResult(expectedType, valueError(value) ?: "null", mismatchMessages)
                    } else {
                        mismatchResult(expectedType, actualValueType, mismatchMessages)
                    }
                }
            }

        /**
         * Used when the newer scenario checks a request generated from the older one, so here
         * "expected" is the newer side and "actual" the older side.
         */
        private val requestMessages =
            object : MismatchMessages {
                override fun expectedKeyWasMissing(
                    keyType: String,
                    key: String,
                ): String =
                    "${keyType.replaceFirstChar { it.uppercase() }} $key is mandatory in the newer request but not in the old request"

                override fun mismatchMessage(
                    expectedType: String,
                    actualType: String,
                ): String {
                    val actualTypeText: String = if (actualType == "null") "nullable $expectedType" else actualType

                    return "This is $expectedType in the newer request but $actualTypeText in the older request"
                }

                override fun unexpectedKey(
                    keyType: String,
                    key: String,
                ): String = "${keyType.replaceFirstChar { it.uppercase() }} $key not expected in newer request"

                override fun valueMismatchFailure(
                    expectedType: String,
                    value: Value?,
                    mismatchMessages: MismatchMessages,
                ): Result.Failure {
                    val actualValueType: String = value?.displayableType() ?: "null"

                    return if (expectedType == actualValueType) {
                        mismatchResult(expectedType, valueError(value) ?: "null", mismatchMessages)
                    } else {
                        mismatchResult(expectedType, actualValueType, mismatchMessages)
                    }
                }
            }

        /**
         * The casts sit outside the try block, so an IFeature that is not a Feature throws a
         * ClassCastException to the caller rather than producing a Failure.
         */
        fun compare(older: IFeature, newer: IFeature): Results {
            older as Feature
            newer as Feature

            // associateBy keeps only the last scenario for each duplicated name, so such
            // duplicates are compared once.
            val olderScenarios = older.scenarios.associateBy { it.name }
            val newerScenarios = newer.scenarios.associateBy { it.name }

            // Operations that exist only in the newer feature are allowed; only names dropped from
            // the older feature fail.
            val missingOperations = olderScenarios.keys - newerScenarios.keys

            if (missingOperations.isNotEmpty()) {
                val missingOperationsReport: String =
                    """
                The following operations were dropped: 
                ${missingOperations.joinToString(",")}
                
            """.trimIndent()

                // Returns early, so no scenario pairs are compared while any operation is missing.
                return Results(listOf(Result.Failure(missingOperationsReport)))
            }

            // Any error during the comparison is reported as a single empty failure
            return try {
                // Every older name is known to exist in the newer map at this point, which
                // compareScenarioPairs relies on when it calls getValue.
                val results: List<Results> = compareScenarioPairs(olderScenarios, newerScenarios)

                // If any pair fails, passing pairs are discarded and all failures collapse into
                // one Failure text. If every pair passes, their individual results are flattened
                // and returned.
                if (results.any { it.success().not() }) {
                    val reportText: String =
                        results
                            .filterNot(Results::success)
                            .joinToString(System.lineSeparator()) {
                                // distinct drops repeated results, so the same mismatch found by
                                // several generated requests is reported once.
                                it
                                    .distinct()
                                    .report()
                                    .replace(">> REQUEST.BODY", ">> ARGUMENTS")
                            }

                    Results(listOf(Result.Failure(reportText)))
                } else {
                    Results(results.flatMap { it.results })
                }
            } catch (throwable: Throwable) {
                Results(listOf(Result.Failure(exceptionCauseMessage(throwable))))
            }
        }

        /**
         * Returns one Results per older scenario, in the order of the older map, holding request
         * checks followed by response checks.
         */
        private fun compareScenarioPairs(
            older: Map<String, Scenario>,
            newer: Map<String, Scenario>,
        ): List<Results> {
            // Examples are cleared on both sides, so generation and matching work from the
            // patterns alone and not from example rows.
            val scenarioPairs: List<Pair<Scenario, Scenario>> =
                older.entries.map {
                    Pair(
                        it.value.copy(examples = emptyList()),
                        newer.getValue(it.key).copy(examples = emptyList()),
                    )
                }

            // Each result is tagged with the older scenario, so reports point to the operation as
            // the older contract defines it.
            return scenarioPairs.map { (olderScenario, newerScenario) ->
                // Requests generated from the older scenario must still be accepted by the newer one
                val requestTestResults: List<Result> =
                    olderScenario
                        .generateTestScenarios(defaultStrategies)
                        .map { it.value }
                        .map { generated ->
                            val request: HttpRequest = generated.generateHttpRequest()

                            newerScenario.matches(request, emptyMap(), requestMessages)
                        }
                        .map { it.updateScenario(olderScenario) }
                        .toList()

                // Responses generated from the newer scenario must still match the older one
                val responseTestResults: List<Result> =
                    newerScenario
                        .generateResponses()
                        .map { olderScenario.matches(it, responseMessages) }
                        .map { it.updateScenario(olderScenario) }

                Results(requestTestResults + responseTestResults)
            }
        }
    }
}

/**
 * Builds the cross product of header variants and body variants, all with the pattern's status.
 * For example, 2 header variants and 3 body variants give 6 responses.
 */
private fun Scenario.generateResponses(): List<HttpResponse> {
    val responsePattern: HttpResponsePattern = httpResponsePattern

    // If the headers pattern yields no variants, one empty HttpHeadersPattern is used so that body
    // variants still produce responses.
    val headerPatterns: List<HttpHeadersPattern> =
        responsePattern
            .headersPattern
            .newBasedOn(Row(), resolver)
            .ifEmpty { sequenceOf(HasValue(HttpHeadersPattern())) }
            .toList()
            .map { it.value }

    // If the body yields no variants, the product is empty and no responses are checked for this
    // scenario.
    val bodies = responsePattern.body.newBasedOn(Row(), resolver).toList()

    return headerPatterns.flatMap { pattern ->
        bodies.map { it.value }.map { bodyPattern ->
            HttpResponse(responsePattern.status, pattern.generate(resolver), bodyPattern.generate(resolver))
        }
    }
}
