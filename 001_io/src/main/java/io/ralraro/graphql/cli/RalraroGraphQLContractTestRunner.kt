/*
 * The JUnit 5 entry point for GraphQL contract tests. testStream is marked @TestFactory, so JUnit
 * runs each DynamicTest in the inherited stream. Both overrides only delegate to the interface
 * defaults.
 */
package io.ralraro.graphql.cli

import io.ralraro.graphql.test.RalraroGraphQLContractTest
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.stream.Stream

class RalraroGraphQLContractTestRunner : RalraroGraphQLContractTest {
    @TestFactory
    override fun testStream(): Stream<DynamicTest> {
        return super.testStream()
    }

    override fun generateReports() {
        super.generateReports()
    }
}
