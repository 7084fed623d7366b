/*
 * Decides whether a newer GraphQL spec, held as a Feature, is backward compatible with an older
 * one, and returns an exit code and a message. check pairs the two specs' scenarios by name and
 * fails at once if an older operation is missing from the newer spec. For each remaining pair,
 * testCompatibility sends requests built from the older operation to the newer one, and responses
 * built from the newer operation to the older one. The two MismatchMessages objects word the
 * failures for each of those directions.
 */
package io.ralraro.graphql.application

import io.ralraro.core.Feature
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.Scenario
import io.ralraro.core.defaultStrategies
import io.ralraro.core.log.logger
import io.ralraro.core.mismatchResult
import io.ralraro.core.valueError
import io.ralraro.core.value.Value

class GraphQLBackwardCompatibility {
    /**
     * In the shown code, exitCode is 0 only on the compatible path and 1 on every failure path.
     */
    data class GraphQLCompatibilityResult(val exitCode: Int, val message: String)

    companion object {
        /**
         * Used when requests from the older operation are matched against the newer one, so
         * "expected" describes the newer request and "actual" describes the older request.
         */
        private val requestMismatchMessages = object : MismatchMessages {
            override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String {
                val capitalizedKeyLabel = keyLabel.replaceFirstChar {it.uppercase()}
                return "$capitalizedKeyLabel $keyName is mandatory in the newer request but not in the old request"
            }

            override fun mismatchMessage(expected: String, actual: String): String {
                // For example, expected "string" with actual "null" reads "This is string in the
                // newer request but nullable string in the older request".
                val actualString = if (actual == "null") "nullable $expected" else actual
                return "This is $expected in the newer request but $actualString in the older request"
            }

            override fun unexpectedKey(keyLabel: String, keyName: String): String {
                val capitalizedKeyLabel = keyLabel.replaceFirstChar {it.uppercase()}
                return "$capitalizedKeyLabel $keyName not expected in newer request"
            }

            override fun valueMismatchFailure(
                expected: String,
                actual: Value?,
                mismatchMessages: MismatchMessages,
            ): Result.Failure {
                val actualType: String = actual?.displayableType() ?: "null"
                // When both sides have the same type, the difference lies in the value itself, so
                // the text from valueError replaces the type name. Otherwise the differing type
                // names are shown.
                return if (expected == actualType) {
                    val actualDisplayableType: String = valueError(actual) ?: "null"
                    mismatchResult(expected, actualDisplayableType, mismatchMessages)
                } else {
                    mismatchResult(expected, actualType, mismatchMessages)
                }
            }
        }

        /**
         * Used when responses from the newer operation are matched against the older one, so here
         * "expected" describes the older response.
         */
        private val responseMismatchMessages = object : MismatchMessages {
            override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String {
                return "Expected $keyLabel $keyName was missing in the newer response"
            }

            override fun mismatchMessage(expected: String, actual: String): String {
                // Any expected value other than "JSON object" is passed through unchanged.
                val expectedString = if (expected == "JSON object") "GraphQL object" else expected
                val actualString = if (actual == "null") "nullable $expected" else actual
                return "This is $expectedString in the older response but $actualString in the newer response"

            }

            override fun unexpectedKey(keyLabel: String, keyName: String): String {
                return "Did not expect to see $keyLabel $keyName in the newer response"
            }

            override fun valueMismatchFailure(
                expected: String,
                actual: Value?,
                mismatchMessages: MismatchMessages,
            ): Result.Failure {
                val actualType: String = actual?.displayableType() ?: "null"
                return if (expected == actualType) {
                    val actualDisplayableType: String = valueError(actual) ?: "null"
                    mismatchResult(expected, actualDisplayableType, mismatchMessages)
                } else {
                    mismatchResult(expected, actualType, mismatchMessages)
                }
            }
        }

        fun check(older: Feature, newer: Feature, caption: String): GraphQLCompatibilityResult {
            // Operations are keyed by scenario name. If two scenarios share a name, associateBy
            // keeps only the last one.
            val olderOperations = older.scenarios.associateBy { it.name }
            val newerOperations = newer.scenarios.associateBy { it.name }

            val olderSpecFilePath = older.path
            val newerSpecFilePath = newer.path

            // Only removals are checked here; operations that appear only in the newer spec are
            // not flagged. For example, older {a, b} and newer {a, c} give dropped {b} and exit
            // code 1.
            val droppedOperations = olderOperations.keys.minus(newerOperations.keys)

            if(droppedOperations.isNotEmpty()) {
                val message = """
${caption}

The following operations were dropped: 
${droppedOperations.joinToString(",")}
""".trimIndent()

                return GraphQLCompatibilityResult(1, message)
            }

            // Because check returns above whenever an older name is absent from the newer spec,
            // getValue inside testCompatibility always finds a match. Any Throwable raised while
            // generating or matching becomes exit code 1, with the logged exception text as the
            // message.
            val results = try {
                testCompatibility(olderOperations, newerOperations)
            } catch (e: Throwable) {
                val report = logger.exceptionString(e)
                return GraphQLCompatibilityResult(1, report)
            }

            if (results.any { !it.success() }) {
                val report =
                    results.filter { !it.success() }.joinToString(System.lineSeparator()) {
                        // distinct removes repeated failures. The ">> REQUEST.BODY" breadcrumb is
                        // renamed to ">> ARGUMENTS" to use GraphQL wording.
                        it.distinct().report().replace(">> REQUEST.BODY", ">> ARGUMENTS")
                    }

                val message = """
$caption

$report
"""
                return GraphQLCompatibilityResult(1, message)
            }

            return GraphQLCompatibilityResult(0, "$newerSpecFilePath is backward compatible with $olderSpecFilePath")
        }

        // Operations are compared without their examples
        private fun testCompatibility(
            olderOperations: Map<String, Scenario>,
            newerOperations: Map<String, Scenario>,
        ) = olderOperations.entries.map { it.value.copy(examples = emptyList()) to newerOperations.getValue(it.key).copy(examples = emptyList()) }.map { (olderOperation, newerOperation) ->

            val selfCompatibilityTestResults = olderOperation.generateTestScenarios(defaultStrategies).map { it.value }
                    .map { testScenario ->
                        val request = testScenario.generateHttpRequest()
                        // Each request generated from the older operation's test scenarios, using
                        // defaultStrategies, must be accepted by the newer operation. Each result
                        // is then tagged with the older operation.
                        newerOperation.matches(request, emptyMap(), requestMismatchMessages)
                    }.map { it.updateScenario(olderOperation) }.toList()

            // Every response the newer operation can produce must still match the older operation.
            val responses = newerOperation.generateResponses()
            val backwardCompatibilityResults = responses.map {
                olderOperation.matches(
                    it,
                    responseMismatchMessages,
                )
            }.map {
                it.updateScenario(olderOperation)
            }

            // Both directions are merged into one Results for each operation. check fails if any
            // of these Results is unsuccessful.
            Results(selfCompatibilityTestResults + backwardCompatibilityResults)
        }
    }
}
