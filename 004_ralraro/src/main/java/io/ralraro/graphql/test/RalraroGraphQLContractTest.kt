/*
 * Builds JUnit dynamic tests from the GraphQL contracts listed in the configuration file. Contract
 * paths are filtered to .graphql and .graphqls files, and each one is loaded as a feature. Each
 * feature is expanded into contract tests, which are renamed and then run against a host and port
 * taken from system properties. Each test first sets up the license and calls utilize for GraphQL,
 * then asserts that the result is a success. With no matching contracts, a single failing test
 * reports the missing specification.
 */
package io.ralraro.graphql.test

import io.ralraro.core.Result
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.configFileName
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.graphql.support.LicenseKeyProvider
import io.ralraro.graphql.contract.FeatureLoader
import io.ralraro.graphql.support.contract.contractTests
import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicensedProduct
import io.ralraro.test.ContractTest
import io.ralraro.test.ResultAssert
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.stream.Stream
import kotlin.streams.asStream

interface RalraroGraphQLContractTest {
    @TestFactory
    fun graphQLContractTests(): Stream<DynamicTest> {
        val host = System.getProperty("host")?: "localhost"
        val port = System.getProperty("port")?: "8080"

        val contractPaths = loadContractPaths()

        if (contractPaths.isEmpty())
            // Returning one test that throws makes the missing specification show up as a failure
            // instead of an empty test run.
            return Stream.of(DynamicTest.dynamicTest("initializationError", ::throwMissingSpecification))

        val features = contractPaths.map { path ->
            FeatureLoader.fromPath(path.path).load()
        }

        return features
            .asSequence()
            .flatMap { feature ->
                contractTests(feature)
            }
            .map { test ->
                // GraphQL arguments travel in the request body; present them as arguments in the test name
                val displayName = test.testDescription()
                    .replace("REQUEST.BODY.", "REQUEST.ARGUMENTS.")
                    .replace("POST /graphql -> 4xx", "")
                DynamicTest.dynamicTest(displayName) {
                    executeTest(test, host, port)
                }
            }
            .asStream()
    }

    private fun executeTest(test: ContractTest, host: String, port: String) {
        // License setup and utilize run once for every executed test, not once per call to the
        // factory.
        LicenseData.setup(LicenseKeyProvider.publicKey()).utilize(LicensedProduct.GRAPHQL)
        val (result: Result) = test.runTest(
            "http://$host:$port",
            30_000L
        )
        ResultAssert.assertThat(result).isSuccess()
    }

    private fun loadContractPaths(): List<ContractPathData> {
        return contractFilePathsFrom(
            configFileName,
            WorkingDirectory().path
        ) { source: ContractSource -> filterGraphQLContracts(source) }
    }

    private fun throwMissingSpecification() {
        throw Exception("No valid graphQL test specification found in Ralraro configuration file.")
    }

    private fun filterGraphQLContracts(source: ContractSource): List<String> {
        // The extension match is case-sensitive, so a file ending in .GRAPHQL is not selected.
        return source.testContracts.filter {
            it.endsWith(".graphqls") || it.endsWith(".graphql")
        }
    }
}
