// Stand-in for the outside library's features and scenarios: POST /graphql operations, their test
// variants, example rows and request/response matching.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Examples
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.parsedValue
import io.ralraro.mock.ScenarioStub
import io.ralraro.stub.RequestContext
import io.ralraro.test.ContractTest

interface IFeature

data class Scenario(
    val name: String,
    val httpRequestPattern: HttpRequestPattern,
    val httpResponsePattern: HttpResponsePattern,
    val expectedFacts: Map<String, Any> = emptyMap(),
    val examples: List<Examples> = emptyList(),
    val patterns: Map<String, Pattern> = emptyMap(),
    val fixtureInfo: Map<String, Any> = emptyMap(),
    val customName: String = "",
    val sourceProvider: String? = null,
    val negative: Boolean = false,
) {
    val resolver: Resolver
        get() = Resolver(newPatterns = patterns)

    val status: Int
        get() = httpResponsePattern.status

    fun isNegative(): Boolean = negative

    /** The example rows, or one empty row when the scenario has none. */
    val rows: List<Row>
        get() = examples.flatMap { it.rows }.ifEmpty { listOf(Row()) }

    /** One scenario per request body variant, for each example row. */
    fun generateTestScenarios(strategies: GenerationStrategies, row: Row? = null): Sequence<ReturnValue<Scenario>> =
        (row?.let { listOf(it) } ?: rows).asSequence().flatMap { exampleRow ->
            httpRequestPattern.body.newBasedOn(exampleRow, resolver.copy(generation = strategies)).map { variant ->
                variant.ifValue { body -> copy(httpRequestPattern = httpRequestPattern.copy(body = body)) }
            }
        }

    fun generateHttpRequest(): HttpRequest = httpRequestPattern.generate(resolver)

    fun matches(httpRequest: HttpRequest, serverState: Map<String, Any>, mismatchMessages: MismatchMessages = DefaultMismatchMessages): Result =
        httpRequestPattern.matches(httpRequest, resolver.copy(mismatchMessages = mismatchMessages)).updateScenario(this)

    fun matches(httpResponse: HttpResponse, mismatchMessages: MismatchMessages = DefaultMismatchMessages, httpRequest: HttpRequest? = null): Result {
        val context = httpRequest?.let { RequestContext(it) } ?: noContext
        return httpResponsePattern.matches(httpResponse, resolver.copy(mismatchMessages = mismatchMessages, context = context)).updateScenario(this)
    }

    fun generateHttpResponse(httpRequest: HttpRequest): HttpResponse =
        httpResponsePattern.generateResponse(resolver.copy(context = RequestContext(httpRequest)))

    fun resolverAndResponseForExpectation(response: HttpResponse): Pair<Resolver, HttpResponse> = resolver to response
}

data class Feature(
    val name: String = "",
    val scenarios: List<Scenario> = emptyList(),
    val path: String = "",
    val ralraroConfig: RalraroConfig = RalraroConfig(),
    val sourceProvider: String? = null,
) : IFeature {
    /** Every example row's request, and its response for that request, must match its own scenario. */
    fun validateExamplesOrException(disableExtensibleQueryParams: Boolean = false) {
        scenarios.forEach { scenario ->
            scenario.examples.flatMap { it.rows }.forEach { row ->
                val request = row.requestBodyJSONExample?.let { HttpRequest(scenario.httpRequestPattern.method, scenario.httpRequestPattern.httpPathPattern?.path, body = it.jsonObject) }
                if (request != null) {
                    val result = scenario.matches(request, emptyMap()).ifSuccess {
                        row.responseExample?.let { scenario.matches(HttpResponse(scenario.status, it), DefaultMismatchMessages, request) } ?: Result.Success()
                    }
                    if (!result.isSuccess()) throw ContractException("Error in example ${row.name} of ${scenario.name}:${System.lineSeparator()}${result.reportString()}")
                }
            }
        }
    }

    /**
     * Matches an example against every scenario: a full match succeeds; otherwise the failures of
     * the scenarios whose operation the example names are returned.
     */
    fun matchResultFlagBased(scenarioStub: ScenarioStub, mismatchMessages: MismatchMessages): Results {
        val results = scenarios.map { scenario ->
            scenario.matches(scenarioStub.request, emptyMap(), mismatchMessages).ifSuccess {
                // The response is matched with the request as it would go over the wire.
                val wireRequest = scenarioStub.request.copy(body = parsedValue(scenarioStub.request.body.toStringLiteral()))
                scenario.matches(scenarioStub.response, mismatchMessages, wireRequest)
            }
        }
        if (results.any { it.isSuccess() }) return Results(listOf(Result.Success()))
        val relevant = results.filterIsInstance<Result.Failure>().filter { it.failureReason != FailureReason.IdentifierMismatch }
        return Results(relevant.ifEmpty { listOf(Result.Failure("No matching operation found for the request in the example")) })
    }

    /** One contract test per request variant of each scenario and example row. */
    fun generateContractTests(suggestions: List<Scenario>, fn: (Scenario, Row) -> Scenario = { scenario, _ -> scenario }): Sequence<ContractTest> =
        scenarios.asSequence().flatMap { scenario ->
            scenario.rows.asSequence().flatMap { row ->
                fn(scenario, row).generateTestScenarios(scenario.resolver.generation, row).map { ContractTest(it.value, row, path) }
            }
        }
}
