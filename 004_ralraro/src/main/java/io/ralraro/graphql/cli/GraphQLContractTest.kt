/*
 * Lets JUnit discover the inherited GraphQL contract tests by overriding the factory with
 * @TestFactory and delegating to the interface default.
 */
package io.ralraro.graphql.cli

import io.ralraro.graphql.test.RalraroGraphQLContractTest
import java.util.stream.Stream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

class GraphQLContractTest : RalraroGraphQLContractTest {
    @TestFactory
    override fun graphQLContractTests(): Stream<DynamicTest> {
        return super.graphQLContractTests()
    }
}
