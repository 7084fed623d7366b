/*
 * Stub helpers: one registers a GraphiQL handler for a host and port on an HttpStub, and the other
 * matches an expectation's request body against each scenario of a Feature.
 */
@file:JvmName("GraphQLStubKt")

package io.ralraro.graphql.stub

import io.ralraro.core.Feature
import io.ralraro.core.Results
import io.ralraro.graphql.fieldmatch.GraphiQLHandler
import io.ralraro.mock.NoMatchingScenario
import io.ralraro.mock.ScenarioStub
import io.ralraro.stub.HttpStub

internal fun HttpStub.registerBaseUrlHandler(
    host: String, port: Int
): HttpStub {
    this.registerHandler(GraphiQLHandler("http://$host:$port"))
    return this
}

fun Feature.matchesSpecification(
    expectation: ScenarioStub
): Boolean {
    val matchResults = scenarios.map { scenario ->
        scenario.httpRequestPattern.body.matches(expectation.request.body, scenario.resolver)
    }
    when {
        // One successful match is enough; otherwise every result is wrapped in NoMatchingScenario
        // and thrown, so this never returns false.
        matchResults.any { it.isSuccess() } -> return true
        else -> throw NoMatchingScenario(Results(matchResults))
    }
}
