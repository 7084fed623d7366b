/*
 * Builds sample responses for a scenario. It expands the response headers pattern and the body
 * pattern into variations, then pairs every header variation with every body variation.
 * responsesFor is the public entry point.
 */
package io.ralraro.graphql.compatibility

import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Row

private fun Scenario.buildResponses(): List<HttpResponse> {
    val httpResponsePattern = this.httpResponsePattern
    val generationResolver = this.resolver
    // The fallback guarantees at least one header variation; without it the flatMap below would
    // produce no responses at all.
    val headerSeq = httpResponsePattern.headersPattern.newBasedOn(Row(), generationResolver).ifEmpty { defaultHeadersSequence() }
    val bodySeq = httpResponsePattern.body.newBasedOn(Row(), generationResolver)

    val headersPatterns = headerSeq.toList().map { it.value }
    val bodyPatterns = bodySeq.toList().map { it.value }

    // For example, 2 header variations and 3 body variations yield 6 responses, all with the
    // scenario's status.
    return headersPatterns.flatMap { headersPattern ->
        bodyPatterns.map { bodyPattern ->
            HttpResponse(httpResponsePattern.status, headersPattern.generate(generationResolver), bodyPattern.generate(generationResolver))
        }
    }
}

// Used when the headers pattern yields no variations
private fun defaultHeadersSequence() = sequenceOf(HasValue(HttpHeadersPattern()))

fun responsesFor(scenario: Scenario): List<HttpResponse> {
    return scenario.buildResponses()
}
