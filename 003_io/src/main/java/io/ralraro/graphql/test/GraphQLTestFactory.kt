package io.ralraro.graphql.test

import io.ralraro.core.configFilePath
import io.ralraro.core.loadRalraroConfigOrDefault
import io.ralraro.graphql.internal.GraphQLLicenseSource
import io.ralraro.graphql.internal.feature.GraphQLContractTestGenerator
import io.ralraro.graphql.internal.feature.GraphQLFeatureParser
import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicensedProduct
import io.ralraro.test.ContractTest
import io.ralraro.test.ResultAssert
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.stream.Stream
import kotlin.streams.asStream

class GraphQLTestFactory {

    @TestFactory
    fun createDynamicTests(): Stream<DynamicTest> {
        val host = System.getProperty("host") ?: "localhost"
        val port = System.getProperty("port") ?: "8080"

        val contractPaths = ContractPathLoader.contractPaths

        // With no contract paths the factory still returns one test, named initializationError,
        // whose run throws. The missing setup then shows as a failure rather than an empty run.
        if (contractPaths.isEmpty()) {
            return Stream.of(
                DynamicTest.dynamicTest("initializationError") {
                    throwMissingSpecError()
                }
            )
        }

        val config = loadRalraroConfigOrDefault(configFilePath)

        // Every file is parsed here, before any test runs, while test generation below stays lazy
        // through the sequence.
        val features = contractPaths.map { contract ->
            GraphQLFeatureParser.readFile(contract.path).parseFeature(config = config)
        }

        return features.asSequence()
            .flatMap { feature ->
                GraphQLContractTestGenerator.generateContractTests(feature)
            }
            .map { contractTest ->
                // Present request fields as GraphQL arguments and drop the HTTP status suffix
                val description = contractTest
                    .testDescription()
                    .replace("REQUEST.BODY.", "REQUEST.ARGUMENTS.")
                    .replace("POST /graphql -> 4xx", "")

                // A description containing REQUEST.BODY.id reaches JUnit as REQUEST.ARGUMENTS.id.
                DynamicTest.dynamicTest(description) {
                    runContractTest(contractTest, host, port)
                }
            }.asStream()
    }

    private fun throwMissingSpecError(): Nothing {
        throw Exception("No valid graphQL test specification found in Ralraro configuration file.")
    }

    /**
     * License setup happens inside each test run, before the request. The second value from
     * runTest is ignored, and only the result must be a success.
     */
    private fun runContractTest(contractTest: ContractTest, host: String, port: String) {
        LicenseData.setup(GraphQLLicenseSource.licenseConfig()).utilize(LicensedProduct.GRAPHQL)
        val (result, _) = contractTest.runTest("http://$host:$port", 30000)
        ResultAssert.assertThat(result).isSuccess()
    }
}
