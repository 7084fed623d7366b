/*
 * Exposes the inherited GraphQL contract tests to JUnit 5 by redeclaring the factory with
 * @TestFactory and delegating to the inherited implementation.
 */
package io.ralraro.graphql.cli

import io.ralraro.graphql.test.RalraroGraphQLContractTest
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.stream.Stream

class GraphQLContractTests : RalraroGraphQLContractTest {
    @TestFactory
    override fun graphQLContractTests(): Stream<DynamicTest> {
        return super.graphQLContractTests()
    }
}
