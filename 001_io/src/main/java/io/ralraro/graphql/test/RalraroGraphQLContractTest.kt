/*
 * Supplies a JUnit test factory and lifecycle hooks to a class that implements this interface. Its
 * companion object keeps one GraphQLContractTests instance, so the dynamic tests and the final
 * report share the same reporter state. The @BeforeAll hooks print a deprecation warning and set
 * the executor. The @AfterAll hook writes the report from that instance.
 */
package io.ralraro.graphql.test

import io.ralraro.enterprise.DeprecationNotifier
import io.ralraro.graphql.negative.GraphQLContractTests
import io.ralraro.license.core.Executor
import io.ralraro.license.core.LicenseResolver
import io.ralraro.test.RalraroContractTestRunner
import java.util.stream.Stream
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

interface RalraroGraphQLContractTest : RalraroContractTestRunner {
    companion object {
        // One shared instance for all test runs and the final report
        val instance: GraphQLContractTests = GraphQLContractTests()

        @JvmStatic
        @BeforeAll
        fun printDeprecation() {
            DeprecationNotifier.warn(RalraroGraphQLContractTest::class.java)
        }

        @BeforeAll
        @JvmStatic
        fun setup() {
            // Sets PROGRAMMATIC only if no executor is set yet, so an executor chosen before the
            // tests run is kept.
            LicenseResolver.setCurrentExecutorIfNotSet(Executor.PROGRAMMATIC)
        }

        @AfterAll
        @JvmStatic
        fun tearDown() {
            GraphQLContractTestReportGenerator.generateReport(instance)
        }
    }

    @TestFactory
    fun testStream(): Stream<DynamicTest> = instance.createDynamicTests()

    /**
     * Writes the same report as tearDown, from the same shared instance; calling both writes it
     * twice.
     */
    fun generateReports() {
        GraphQLContractTestReportGenerator.generateReport(instance)
    }
}
