package io.ralraro.graphql.stub

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.mock.NoMatchingScenario
import io.ralraro.mock.ScenarioStub

fun Feature.matchesSpecification(scenarioStub: ScenarioStub): Boolean {
    val results: List<Result> = this.scenarios.map {
        it.httpRequestPattern.body.matches(scenarioStub.request.body, it.resolver)
    }

    // Returns true only when some scenario's body matches; otherwise throws NoMatchingScenario
    // listing every scenario's failed result, so callers never see false.
    results.firstOrNull { it.isSuccess() } ?: throw NoMatchingScenario(Results(results))
    return true
}
