/*
 * Checks whether a newer feature stays backward compatible with an older one. compare fails at
 * once if any scenario name in the older feature is absent from the newer one. Otherwise
 * compareScenarioPairs pairs scenarios by name. It matches requests generated from each older
 * scenario against its newer counterpart, and responses generated from the newer scenario against
 * the older one. The two mismatch message sets phrase failures in older/newer terms. Failures are
 * merged into one report, while a clean run keeps every individual result.
 */
package io.ralraro.graphql.compatibility

import io.ralraro.core.Feature
import io.ralraro.core.IFeature
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.Scenario
import io.ralraro.core.defaultStrategies
import io.ralraro.core.utilities.exceptionCauseMessage

class FeatureCompatibility {
    companion object Checker {
        private val requestMessages: MismatchMessages = RequestMismatchMessages()
        private val responseMessages: MismatchMessages = ResponseMismatchMessages()

        fun compare(older: IFeature, newer: IFeature): Results {
            // The casts sit outside the try, so a non-Feature argument throws instead of becoming
            // a failure; duplicate scenario names keep only the last one.
            val olderScenarios =
                (older as Feature).scenarios.associateBy {
                    scenario ->
                    scenario.name
                }

            val newerScenarios =
                (newer as Feature).scenarios.associateBy {
                    scenario ->
                    scenario.name
                }

            // Example: older {a,b} and newer {b,c} give {a}, a failure; added operations such as c
            // are allowed.
            val entriesDropped = olderScenarios.keys - newerScenarios.keys
            if(entriesDropped.isNotEmpty())
                return Results(listOf(Result.Failure("""
                The following operations were dropped: 
                ${entriesDropped.joinToString(",")}
                
            """.trimIndent())))

            try {
                val results = compareScenarioPairs(olderScenarios, newerScenarios)

                val failureResults = results.filter { !it.success() }

                return if(failureResults.any()) {
                    Results(listOf(
                        Result.Failure(
                            failureResults.joinToString(System.lineSeparator() + System.lineSeparator()) {
                                // Each failing pair is deduplicated and relabelled so request-body
                                // paths read as arguments.
                                it.distinct().report().replace(">> REQUEST.BODY", ">> ARGUMENTS") }
                        )
                    ))
                } else {
                    Results(results.flatMap { it.results })
                }

            } catch(e: Throwable) {
                // Any exception during comparison becomes a single failure that carries its cause.
                return Results(listOf(Result.Failure(exceptionCauseMessage(e))))
            }
        }

        private fun compareScenarioPairs(
            olderScenarios: Map<String, Scenario>,
            newerScenarios: Map<String, Scenario>
        ): List<Results> {
            val scenarioPairs = olderScenarios.entries.map {
                // Examples are cleared so test generation ignores recorded examples; getValue
                // cannot throw because dropped names already returned.
                Pair(
                    it.value.copy(examples = emptyList()),
                    newerScenarios.getValue(it.key).copy(examples = emptyList())
                )
            }

            return scenarioPairs.map { (olderScenario, newerScenario) ->
                // requests generated from the older scenario are matched against the newer one
                val requestResults = olderScenario.generateTestScenarios(defaultStrategies).
                map { it.value }.
                map { testScenario ->
                    val httpRequest = testScenario.generateHttpRequest()
                    val result = newerScenario.matches(httpRequest, emptyMap(), requestMessages)
                    result.updateScenario(olderScenario)
                }.toList()

                // Responses flow the other way: each one produced from the newer scenario must
                // satisfy the older scenario.
                val responseResults = (generateResponses(newerScenario).map { response ->
                    olderScenario.matches(response, responseMessages)
                }).map { result -> result.updateScenario(olderScenario) }

                Results(requestResults + responseResults)
            }
        }
    }

}
