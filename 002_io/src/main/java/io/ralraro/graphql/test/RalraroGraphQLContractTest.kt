/*
 * A test class implementing this interface inherits a factory that streams GraphqlTestFactory's
 * dynamic contract tests, plus the callback that writes the report afterwards.
 */
package io.ralraro.graphql.test

import io.ralraro.graphql.report2.GraphqlTestFactory
import java.util.stream.Stream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(AfterRalraroGraphQLContractTestExecutionCallback::class)
interface RalraroGraphQLContractTest {
    @TestFactory
    fun graphQLContractTests(): Stream<DynamicTest> {
        return GraphqlTestFactory().dynamicTests()
    }
}
