/*
 * Each time JUnit finishes executing a test, the CTRF report is rebuilt from the shared
 * GraphqlTestFactory.results and written to a fixed build directory.
 */
package io.ralraro.graphql.test

import io.ralraro.graphql.report2.GraphqlTestFactory
import org.junit.jupiter.api.extension.AfterTestExecutionCallback
import org.junit.jupiter.api.extension.ExtensionContext

class AfterRalraroGraphQLContractTestExecutionCallback : AfterTestExecutionCallback {
    override fun afterTestExecution(context: ExtensionContext?) {
        generateCtrfReport(GraphqlTestFactory.results, "build/reports/ralraro/graphQL/test")
    }
}
