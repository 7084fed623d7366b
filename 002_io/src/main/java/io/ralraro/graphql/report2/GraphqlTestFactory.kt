/*
 * Builds one JUnit dynamic test for each contract test generated from the GraphQL contract files
 * that ContractFileLoader finds. Each file is parsed into a feature using the loaded config, and
 * each generated test is paired with its source path. Each test runs against the host and port
 * system properties, which default to localhost and 8080, and records its timing, request and
 * response in the shared results list. If no contract paths are found, the factory returns a
 * single test that throws an initialization error.
 */
package io.ralraro.graphql.report2

import io.ralraro.core.configFilePath
import io.ralraro.core.loadRalraroConfigOrDefault
import io.ralraro.graphql.contract.GraphQLContract
import io.ralraro.graphql.contract.generateContractTests
import io.ralraro.graphql.license.ExecutionMode
import io.ralraro.graphql.license.utilizeGraphQl
import io.ralraro.license.core.LicenseResolver
import io.ralraro.test.ResultAssert
import java.util.stream.Stream
import kotlin.streams.asStream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

class GraphqlTestFactory {
    companion object {
        /**
         * Set by the also call on the sequence as soon as dynamicTests builds it, before any test
         * has run.
         */
        var startTimeMillis: Long = 0

        /**
         * Shared by every test instance and filled in by each test body.
         */
        val results = mutableListOf<GraphQLTestResultRecord>()

        private fun throwInitializationError() {
            throw Exception("No valid graphQL test specification found in Ralraro configuration file.")
        }
    }

    @TestFactory
    fun dynamicTests(): Stream<DynamicTest> {
        val host = System.getProperty("host", "localhost")
        val port = System.getProperty("port", "8080")

        val contractFiles = ContractFileLoader.contractPaths
        if (contractFiles.isEmpty())
            return Stream.of(DynamicTest.dynamicTest("initializationError", ::throwInitializationError))

        val ralraroConfig = loadRalraroConfigOrDefault(configFilePath)
        val features = contractFiles.associateWith {
            GraphQLContract.parseFile(it.path)
                .toFeature(config = ralraroConfig)
        }

        return features.asSequence().flatMap { feature ->
            feature.value.generateContractTests().map { feature.key to it }
        }.also { startTimeMillis = System.currentTimeMillis() }.map { pathAndTest ->
            val startTime = System.currentTimeMillis()
            // Show body paths as GraphQL arguments and drop the generic 4xx suffix
            val testDescription = pathAndTest.second.testDescription()
                .replace("REQUEST.BODY.", "REQUEST.ARGUMENTS.")
                .replace("POST /graphql -> 4xx", "")

            DynamicTest.dynamicTest(testDescription) {
                LicenseResolver.utilizeGraphQl(ExecutionMode.TEST)
                val (result, request, response) = pathAndTest.second.runTest("http://$host:$port", 30000)
                ResultAssert.assertThat(result).isSuccess()
                // Reached only if the success assertion above does not throw.
                results.add(GraphQLTestResultRecord.create(System.currentTimeMillis() - startTime, result, testDescription, pathAndTest.first.path, request, response))
            }
        }.asStream()
    }
}
