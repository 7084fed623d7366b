/*
 * Builds GraphQL test records that the CTRF reporter can consume, from a scenario Result plus the
 * optional HTTP request and response. Records come either from create, which derives the pass/fail
 * TestResult from the Result, or from toRecords, which rewraps generic TestResultRecord items.
 * Several constructor defaults are computed from earlier parameters, so parameter order matters.
 * extraFields and testMessage turn the stored request, response and result into report text.
 */
package io.ralraro.graphql.negative

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.graphql.resolver.GraphQLRequestDetails
import io.ralraro.reporter.ctrf.model.CtrfTestMetadata
import io.ralraro.reporter.ctrf.model.CtrfTestOutput
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.reporter.model.TestResult
import io.ralraro.test.TestResultRecord
import java.util.UUID

/**
 * Defaults are evaluated left to right. responseStatus prefers the scenario's status and falls
 * back to the response status. operations always holds exactly one GraphQLAPIOperation, with empty
 * name and type when request details are null. A parameter that reads another must stay below it.
 */
data class GraphQLTestResultRecord(
    override val id: UUID = UUID.randomUUID(),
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
    override val testType: String,
    // Request details are parsed from the request when possible; parse failures yield null
    private val graphqlRequestDetails: GraphQLRequestDetails? = runCatching {
        request?.let { GraphQLRequestDetails.fromRequest(it) }
    }.getOrNull(),
    override val operations: Set<APIOperation> = setOf(
        GraphQLAPIOperation(
            graphqlRequestDetails?.operationName ?: "",
            graphqlRequestDetails?.operationType ?: ""
        )
    ),
    override val specType: SpecType = SpecType.GRAPHQL
): CtrfTestResultRecord {
    companion object {
        fun create(
            duration: Long,
            graphQLResult: Result,
            testName: String,
            specification: String,
            request: HttpRequest?,
            response: HttpResponse?,
            testType: String
        ): GraphQLTestResultRecord {
            // Only the TestResult is derived here; status, rawStatus, request details and
            // operations all come from the constructor defaults.
            val result = graphQLResult.testResult()
            return GraphQLTestResultRecord(
                testName = testName,
                graphQLResult = graphQLResult,
                duration = duration,
                specification = specification,
                result = result,
                request = request,
                response = response,
                testType = testType
            )
        }

        fun toRecords(records: List<TestResultRecord>): List<GraphQLTestResultRecord> {
            return records.map {
                // A null scenarioResult becomes Result.Success(), so testMessage reports a pass
                // for such records. isWip, repository and branch are not carried over and revert
                // to their defaults. Request details are parsed again from the request.
                GraphQLTestResultRecord(
                    id = it.id,
                    testName = it.testName(),
                    graphQLResult = it.scenarioResult ?: Result.Success(),
                    duration = it.duration,
                    specification = it.specification,
                    result = it.result,
                    request = it.request,
                    response = it.response,
                    responseStatus = it.responseStatus,
                    rawStatus = it.rawStatus,
                    testType = it.testType
                )
            }
        }
    }

    override fun testName(): String {
        return testName
    }

    // This string is written by hand, so any constructor parameter that is added or renamed must
    // also be added here.
    override fun toString(): String {
        return "GraphQLTestResultRecord(id=$id, testName=$testName, graphQLResult=$graphQLResult, duration=$duration, specification=$specification, result=$result, request=$request, response=$response, responseStatus=$responseStatus, rawStatus=$rawStatus, isWip=$isWip, repository=$repository, branch=$branch, testType=$testType, graphqlRequestDetails=$graphqlRequestDetails, operations=$operations, specType=$specType)"
    }

    override fun extraFields(): CtrfTestMetadata {
        // A missing request gives empty request text, while a missing response gives a null output
        // rather than an empty list. Both the request time and the output time are fixed at 0.
        val requestFileContents = request?.toLogString() ?: ""
        val responseFileContents =
            response?.toLogString()?.let {
                listOf(
                    CtrfTestOutput(
                        name = "Response",
                        value = it,
                        0L,
                    ),
                )
            }
        return CtrfTestMetadata(requestText = requestFileContents, requestTime = 0L, output = responseFileContents)
    }

    override fun tags(): List<String> {
        return emptyList()
    }

    override fun testMessage(): String {
        // A passing result returns a fixed sentence; any other result is described by its own
        // reportString.
        if (graphQLResult.isSuccess())
            return "The test has passed."

        return graphQLResult.reportString()
    }
}
