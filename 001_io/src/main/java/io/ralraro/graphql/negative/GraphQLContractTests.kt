/*
 * Builds one JUnit dynamic test per GraphQL contract test derived from each configured
 * specification, runs it against a live service and records every outcome in a shared report. The
 * factory resolves contract paths and settings through GraphQLTestSettings, parses each spec into
 * a Feature, and pairs it with the host and port resolved for that contract. Tests are produced
 * lazily from a sequence, so each one is built only as JUnit pulls it from the stream.
 * Specifications are registered with the reporter before any test runs, and results are added to
 * it as each test finishes.
 */
package io.ralraro.graphql.negative

import io.ralraro.core.Feature
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.graphql.contract.ContractTestBuilder
import io.ralraro.graphql.contract.GraphQLSpecification
import io.ralraro.graphql.coverage.ContractTestReportBuilder
import io.ralraro.license.core.Executor
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.test.ContractTest
import io.ralraro.test.ResultAssert
import kotlin.streams.asStream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.LinkedHashMap
import java.util.stream.Stream

class GraphQLContractTests {
    /**
     * Built from the thread-local settings when the instance is created, so any per-thread
     * overrides must be set before JUnit instantiates this class.
     */
    private val testSettings = GraphQLTestSettings(settings)

    private data class GraphQLFeatureExecutionConfig(
        val feature: Feature,
        val host: String,
        val port: Int
    )

    @TestFactory
    fun createDynamicTests(): Stream<DynamicTest> {
        // Only sets the executor when none is set yet, so a value chosen earlier by the caller is
        // kept.
        LicenseResolver.setCurrentExecutorIfNotSet(Executor.PROGRAMMATIC)
        val contractPathDataList = testSettings.resolveContractPaths()
        // With no contract paths, a single test named initializationError is returned and fails,
        // instead of an empty stream that would pass silently.
        if (contractPathDataList.isEmpty()) return Stream.of(
            DynamicTest.dynamicTest("initializationError") {
                throw Exception("No valid graphQL test specification found in Ralraro configuration file.")
            }
        )

        // LinkedHashMap keeps the config order, so the tests are emitted spec by spec in that
        // order; a repeated ContractPathData key overwrites the earlier entry.
        val specFiles = LinkedHashMap<ContractPathData, GraphQLFeatureExecutionConfig>()

        // Parse specifications and register them with the reporter
        for (contractPathData in contractPathDataList) {
            val specificationObj = GraphQLSpecification.factory.parseFile(contractPathData.path)
            val feature = specificationObj.toFeature(ralraroConfig = testSettings.ralraroConfig)
            val host = testSettings.resolveHost(contractPathData.path)
            val port = testSettings.resolvePort(contractPathData.path)
            reporter.addSpecifications(listOf(specificationObj)) // Add the current spec to the reporter
            specFiles[contractPathData] = GraphQLFeatureExecutionConfig(feature, host, port)
        }

        startTime = System.currentTimeMillis()

        // The sequence is lazy, so ContractTestBuilder and createDynamicTest run only as the
        // stream is consumed.
        return specFiles.asSequence().flatMap { (contractPathData, executionConfig) ->
            ContractTestBuilder.toContractTests(executionConfig.feature).map { test ->
                createDynamicTest(contractPathData.path, test, executionConfig)
            }
        }.asStream()
    }

    private fun createDynamicTest(
        contractPath: String,
        test: ContractTest,
        executionConfig: GraphQLFeatureExecutionConfig
    ): DynamicTest {
        // Captured when the DynamicTest is created, not when it executes, so the recorded duration
        // includes any wait between creation and execution.
        val startTimeForSpec = System.currentTimeMillis()
        // Show GraphQL arguments instead of HTTP body paths in the test name
        val testDescriptor = test.testDescription().replace("REQUEST.BODY.", "REQUEST.ARGUMENTS.").replace("POST /graphql -> 4xx", "")
        // The license check runs inside the test body, so each executed test calls it once.
        return DynamicTest.dynamicTest(testDescriptor) {
            LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.TEST, listOf(
                RalraroProtocol.GRAPHQL), emptySet())
            val (result, request, response) = test.runTest("http://${executionConfig.host}:${executionConfig.port}", 30000)
            // The result is recorded before the assertion, so failing tests still appear in the
            // report.
            reporter.addTestResult(GraphQLTestResultRecord.create(
                System.currentTimeMillis() - startTimeForSpec, result,
                testDescriptor, contractPath, request, response, "ContractTest"
            ))
            ResultAssert.assertThat(result).isSuccess()
        }
    }

    companion object {
        /**
         * Each thread starts with default settings; overrides put here are read by the secondary
         * GraphQLTestSettings constructor.
         */
        val settings: ThreadLocal<GraphQLTestSettings> = ThreadLocal.withInitial { GraphQLTestSettings() }
    }

    /**
     * Declared after testSettings, so ralraroConfig is already loaded when this initializer runs.
     */
    val reporter = ContractTestReportBuilder(testSettings.ralraroConfig)

    private var startTime = 0L
}
