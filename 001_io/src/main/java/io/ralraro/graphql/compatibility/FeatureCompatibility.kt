/*
 * Checks whether a newer feature stays backward compatible with an older one. compare first fails
 * if any scenario name in the older feature is missing from the newer one. Otherwise
 * matchScenarios pairs scenarios by name and works in two directions: requests generated from each
 * older scenario must match the newer scenario, and responses generated from each newer scenario
 * must match the older one. Failures are merged into one report, worded by two message sets, one
 * for the request side and one for the response side.
 */
package io.ralraro.graphql.compatibility

import io.ralraro.core.Feature
import io.ralraro.core.IFeature
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.Scenario
import io.ralraro.core.getDefaultStrategies

class FeatureCompatibility {
    companion object {
        fun compare(olderFeature: IFeature, newerFeature: IFeature): Results {
            // These casts come before the try block, so an IFeature that is not a Feature throws
            // out of compare instead of becoming a Failure.
            olderFeature as Feature
            newerFeature as Feature

            // associateBy keeps the last scenario for a repeated name, so scenarios that share a
            // name collapse into one entry.
            val olderScenarios = olderFeature.scenarios.associateBy { it.name }
            val newerScenarios = newerFeature.scenarios.associateBy { it.name }

            // Only removals count; added scenarios are ignored. For example, older {a, b} and
            // newer {b, c} give dropped {a}, which fails at once.
            val droppedKeys = olderScenarios.keys.minus(newerScenarios.keys)
            if(droppedKeys.isNotEmpty()) {
                return Results(listOf(Result.Failure("""
                The following operations were dropped: 
                ${droppedKeys.joinToString(",")}
                
            """.trimIndent())))
            }

            try {
                val results: List<Results> = matchScenarios(olderScenarios, newerScenarios)

                // On any failure, the passing results are discarded. Each failing Results is
                // deduplicated, its request-body label is renamed to ARGUMENTS, and the reports
                // are joined by a blank line into a single Failure.
                if(results.any { !it.success() }) {
                    return Results(listOf(results.filter { !it.success() }.joinToString(separator = System.lineSeparator() + System.lineSeparator()) { result -> result.distinct().report().replace(">> REQUEST.BODY", ">> ARGUMENTS") }.let { Result.Failure(it) }))
                }

                return Results(results.flatMap { it.results })
            } catch(e: Throwable) {
                // Any exception raised during generation or matching becomes a Failure carrying
                // its message, or empty text when the message is null.
                return Results(listOf(Result.Failure(e.message ?: "")))
            }

        }

        private fun matchScenarios(olderScenarios: Map<String, Scenario>, newerScenarios: Map<String, Scenario>): List<Results> {
            // getValue cannot miss here, because the dropped-keys check has already returned for
            // every older name absent from the newer map. Examples are cleared on both sides, so
            // only the patterns drive generation and matching.
            return olderScenarios.entries.map { (key: String, value: Scenario) ->
                value.copy(examples = emptyList()) to newerScenarios.getValue(key).copy(examples = emptyList())
            }.map { (olderScenario, newerScenario) ->
                val results: List<Result> = olderScenario.generateTestScenarios(getDefaultStrategies()).map { it.value }.map { generatedOlderScenario: Scenario ->
                    val newRequest = generatedOlderScenario.generateHttpRequest()
                    // The newer scenario is the one judging, so every request the older contract
                    // could produce must still be accepted.
                    newerScenario.matches(newRequest, emptyMap(), requestMismatchMessages)
                }.map {
                    it.updateScenario(olderScenario)
                }.toList()

                // Here the direction is reversed: each response the newer scenario can produce
                // must satisfy the older scenario's expectations.
                responsesFor(newerScenario).map {
                    olderScenario.matches(it, responseMismatchMessages)
                }.map {
                    it.updateScenario(olderScenario)
                }.let {
                    Results(results + it)
                }
            }
        }

        private val responseMismatchMessages = object : MismatchMessages {
            override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String {
                return "Expected $keyLabel $keyName was missing in the newer response"
            }

            override fun unexpectedKey(keyLabel: String, keyName: String): String {
                return "Did not expect to see $keyLabel $keyName in the newer response"
            }

            override fun mismatchMessage(expected: String, actual: String): String {
                // Example: expected "JSON object" and actual "null" give "This is GraphQL object
                // in the older response but nullable JSON object in the newer response";
                // actualType uses the raw expected value.
                val expectedType = when(expected) {
                    "JSON object" -> "GraphQL object"
                    else -> expected
                }

                val actualType = when (actual) {
                    "null" -> "nullable $expected"
                    else -> actual
                }

                return "This is $expectedType in the older response but $actualType in the newer response"
            }
        }

        private val requestMismatchMessages = object : MismatchMessages {
            override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String {
                // For keyLabel "field" and keyName "id", this gives "Field id is mandatory in the
                // newer request but not in the old request".
                return "${keyLabel.replaceFirstChar { it.uppercase() }} $keyName is mandatory in the newer request but not in the old request"
            }

            // Here expected comes from the newer scenario's pattern and actual from the older
            // scenario's generated request, so the wording is the reverse of the response side.
            override fun mismatchMessage(expected: String, actual: String): String {
                val actualType = when (actual) {
                    "null" -> "nullable $expected"
                    else -> actual
                }

                return "This is $expected in the newer request but $actualType in the older request"
            }

            override fun unexpectedKey(keyLabel: String, keyName: String): String {
                return "${keyLabel.replaceFirstChar { it.uppercase() }} $keyName not expected in newer request"
            }
        }

    }

}
