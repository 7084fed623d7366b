/*
 * Builds sample HTTP responses for a scenario by pairing every generated headers variant with
 * every generated body variant under the response's status. For example, 2 header variants and 3
 * body variants give 6 responses.
 */
package io.ralraro.graphql.application

import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Row

fun generateResponses(scenario: Scenario): List<HttpResponse> {
    val httpResponsePattern = scenario.httpResponsePattern
    val resolver: Resolver = scenario.resolver

    // Fall back to an empty headers pattern when none can be generated
    val headersPatterns =
        httpResponsePattern.headersPattern.newBasedOn(Row(), resolver).ifEmpty {
            sequenceOf(HasValue(HttpHeadersPattern()))
        }.toList().map { it.value }

    val bodyPatterns =
        httpResponsePattern.body.newBasedOn(Row(), resolver).toList().map { it.value }

    // The header variants form the outer loop, so responses are grouped by header variant. An
    // empty body list yields no responses at all.
    return headersPatterns.flatMap { headerPattern ->
        bodyPatterns.map { bodyPattern ->

            HttpResponse(
                httpResponsePattern.status,
                headerPattern.generate(resolver),
                bodyPattern.generate(resolver)
            )
        }
    }
}
