/*
 * Builds the sample HTTP responses that a scenario's response pattern can yield, pairing each
 * header variant with each body variant.
 */
package io.ralraro.graphql.compatibility

import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Row

/**
 * The result is a cross product ordered by header variant. For example, 2 header variants and 3
 * body variants give 6 responses, all with the scenario's status. If there are no body variants,
 * the list is empty.
 */
fun generateResponses(scenario: Scenario): List<HttpResponse> {
    val resolver = scenario.resolver
    val responsePattern = scenario.httpResponsePattern
    // Without any header variants, fall back to a single empty headers pattern
    return responsePattern.headersPattern.newBasedOn(Row(), resolver).ifEmpty {
        // This fallback means the header side always has at least one candidate, so each body
        // variant still yields a response.
        sequenceOf(HasValue(HttpHeadersPattern()))
    }.toList().map { it.value }.let { headerCandidates ->
        responsePattern.body.newBasedOn(Row(), resolver).toList().map { it.value }.let { bodyCandidates ->
            headerCandidates.flatMap { headersCandidate ->
                bodyCandidates.map { bodyCandidate ->
                    HttpResponse(
                        responsePattern.status,
                        headersCandidate.generate(resolver),
                        bodyCandidate.generate(resolver),
                    )
                }
            }
        }
    }
}
