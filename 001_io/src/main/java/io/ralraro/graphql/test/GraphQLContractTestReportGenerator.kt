package io.ralraro.graphql.test

import io.ralraro.graphql.config.ConfigLoader
import io.ralraro.graphql.negative.GraphQLContractTests

object GraphQLContractTestReportGenerator {
    fun generateReport(testInstance: GraphQLContractTests) {
        // Reports go under a "test" subdirectory of the configured GraphQL report directory,
        // loaded fresh from the Ralraro config on each call.
        val path = ConfigLoader.graphqlReportDir(ConfigLoader.loadRalraroConfig()).resolve("test")
        generateCtrfReport(path, testInstance.getReporter().getReport())
    }
}
