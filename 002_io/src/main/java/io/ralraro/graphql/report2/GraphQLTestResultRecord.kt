/*
 * Adapts a GraphQL test outcome into a CTRF test result record. Most fields are derived in
 * constructor defaults: the response status prefers the scenario's status over the HTTP
 * response's, and request details are parsed from the request, with any parse failure becoming
 * null. The reported operation is then built from those details, with empty strings and 0 as
 * fallbacks. Factory.create builds a record from a run's Result, while fromTestResultRecords
 * converts generic records.
 */
package io.ralraro.graphql.report2

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.graphql.query2.GraphQLRequestDetails
import io.ralraro.reporter.ctrf.model.CtrfTestMetadata
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.spec.operation.APIOperation
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.reporter.model.TestResult
import io.ralraro.test.TestResultRecord

data class GraphQLTestResultRecord(
    private val testName: String,
    private val graphQLResult: Result,
    override val duration: Long,
    override val specification: String?,
    override val result: TestResult,
    private val request: HttpRequest?,
    private val response: HttpResponse?,
    private val responseStatus: Int? = graphQLResult.scenario?.status ?: response?.status,
    override val rawStatus: String? = result.toString(),
    override val isWip: Boolean = false,
    override val repository: String? = null,
    override val branch: String? = null,
    override val testType: String = "ContractTest",
    private val graphqlRequestDetails: GraphQLRequestDetails? = runCatching { request?.let(GraphQLRequestDetails::fromHttpRequest) }.getOrNull(),
    override val operation: APIOperation = GraphQLAPIOperation(graphqlRequestDetails?.operationType ?: "", graphqlRequestDetails?.operationName ?: "", responseStatus ?: 0)
) : CtrfTestResultRecord {
    override fun testName(): String {
        return testName
    }

    override fun testMessage(): String {
        // Passing results get a fixed message; failures use the result's own report text.
        return if (graphQLResult.isSuccess()) "The test has passed."
        else graphQLResult.reportString()
    }

    override fun extraFields(): CtrfTestMetadata {
        // An absent request or response is logged as an empty string, and retry and flaky counts
        // are always zero.
        return CtrfTestMetadata(
            requestBody = request?.toLogString() ?: "",
            responseBody = response?.toLogString() ?: "",
            retryCount = 0,
            flakyFailCount = 0
        )
    }

    override fun tags(): List<String> {
        return emptyList()
    }

    companion object Factory {
        fun create(
            duration: Long,
            graphQLResult: Result,
            testName: String,
            specification: String,
            request: HttpRequest?,
            response: HttpResponse?
        ): GraphQLTestResultRecord {
            // The TestResult is derived from the Result here, so callers pass only the raw outcome
            // and leave status and operation to the defaults.
            val testResult = graphQLResult.testResult()
            return GraphQLTestResultRecord(
                testName = testName,
                graphQLResult = graphQLResult,
                duration = duration,
                specification = specification,
                result = testResult,
                request = request,
                response = response
            )
        }

        fun fromTestResultRecords(records: List<TestResultRecord>): List<GraphQLTestResultRecord> {
            // responseStatus and rawStatus are copied from the source record instead of being
            // recomputed, and a record with no scenario result is treated as a success, so
            // testMessage reports a pass for it; request details and operation still come from the
            // defaults, parsed from the copied request.
            return records.map { record ->
                GraphQLTestResultRecord(
                    testName = record.testName(),
                    graphQLResult = record.scenarioResult ?: Result.Success(),
                    duration = record.duration,
                    specification = record.specification,
                    result = record.result,
                    request = record.request,
                    response = record.response,
                    responseStatus = record.responseStatus,
                    rawStatus = record.rawStatus,
                    testType = record.testType,
                )
            }
        }
    }
}
