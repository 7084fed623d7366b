// Stand-in for the outside library's contract tests: each generates a request from its scenario,
// sends it over HTTP (java.net.http), matches the response and runs extra validators.
package io.ralraro.test

import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.reporter.model.TestResult
import java.net.URI
import java.net.http.HttpClient
import java.time.Duration

interface TestExecutor {
    fun execute(request: HttpRequest): HttpResponse
}

interface ResponseValidator {
    /** A result for the response, or null to leave it to other checks. */
    fun validate(scenario: Scenario, httpResponse: HttpResponse): Result?
}

class LegacyHttpClient(val baseURL: String, val timeoutInMilliseconds: Long = 60000) : TestExecutor {
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeoutInMilliseconds)).build()

    override fun execute(request: HttpRequest): HttpResponse {
        val body = if (request.body == NullValue) "" else request.body.toStringLiteral()
        val builder = java.net.http.HttpRequest.newBuilder(URI.create(baseURL.trimEnd('/') + (request.path ?: "/")))
            .timeout(Duration.ofMillis(timeoutInMilliseconds))
            .method(request.method ?: "GET", if (body.isEmpty()) java.net.http.HttpRequest.BodyPublishers.noBody() else java.net.http.HttpRequest.BodyPublishers.ofString(body))
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        if (request.body is JSONObjectValue && request.headers.keys.none { it.equals("Content-Type", true) }) builder.header("Content-Type", "application/json")
        val response = client.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofString())
        return HttpResponse(
            response.statusCode(),
            response.headers().map().mapValues { it.value.joinToString(",") },
            parsedValue(response.body()),
        )
    }
}

data class ContractTestResult(val result: Result, val request: HttpRequest?, val response: HttpResponse?)

class ContractTest(
    val scenario: Scenario,
    val row: Row = Row(),
    val specification: String = "",
    private val validators: List<ResponseValidator> = emptyList(),
) {
    fun testDescription(): String {
        val example = if (row.name.isNotBlank()) " | EX:${row.name}" else ""
        return " Scenario: ${scenario.customName.ifBlank { scenario.name }}$example ${scenario.httpRequestPattern.method} ${scenario.httpRequestPattern.httpPathPattern?.path} -> ${scenario.status}"
    }

    fun plusValidator(validator: ResponseValidator): ContractTest = ContractTest(scenario, row, specification, validators + validator)

    fun runTest(testBaseURL: String, timeoutInMilliseconds: Long): ContractTestResult =
        runTest(LegacyHttpClient(testBaseURL, timeoutInMilliseconds))

    fun runTest(testExecutor: TestExecutor): ContractTestResult {
        val request = scenario.generateHttpRequest()
        val response = try {
            testExecutor.execute(request)
        } catch (e: Throwable) {
            return ContractTestResult(Result.Failure("Could not reach the service: ${exceptionCauseMessage(e)}").updateScenario(scenario), request, null)
        }
        val matchResult = scenario.matches(response, DefaultMismatchMessages, request)
        val validatorResults = validators.mapNotNull { it.validate(scenario, response) }
        // A request made from an example row must get the example's response back.
        val exampleResult = row.responseExample?.takeIf { request.body == row.requestBodyJSONExample?.jsonObject }?.let { expected ->
            if (expected == response.body) Result.Success()
            else Result.Failure("Expected the response in example ${row.name}: ${expected.displayableValue()}, but got ${response.body.displayableValue()}", breadCrumb = "RESPONSE.BODY")
        }
        return ContractTestResult(Result.fromResults(listOfNotNull(matchResult, exampleResult) + validatorResults).updateScenario(scenario), request, response)
    }
}

/** Fails with the result's report when the result is not a success. */
class ResultAssert(private val result: Result) {
    fun isSuccess() {
        if (!result.isSuccess()) throw AssertionError(result.reportString())
    }

    companion object {
        fun assertThat(result: Result): ResultAssert = ResultAssert(result)
    }
}

/** One served request or test run, as recorded for reports. */
data class TestResultRecord(
    private val testName: String,
    val scenarioResult: Result?,
    val duration: Long,
    val specification: String?,
    val result: TestResult,
    val request: HttpRequest?,
    val response: HttpResponse?,
    val responseStatus: Int?,
    val rawStatus: String? = result.toString(),
    val testType: String = "ContractTest",
) {
    fun testName(): String = testName
}
