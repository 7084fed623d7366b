/*
 * Compares two GraphQL contract files given as positional arguments and turns the outcome into a
 * process exit code. Both files are parsed into features and compared from older to newer. The
 * distinct report is then logged, followed by a boundary and a one-line verdict.
 */
package io.ralraro.graphql.cli

import io.ralraro.core.log.logger
import io.ralraro.graphql.cli.version.ExitCodes.FAILURE_CODE
import io.ralraro.graphql.cli.version.ExitCodes.SUCCESS_CODE
import io.ralraro.graphql.compatibility.FeatureCompatibility
import io.ralraro.graphql.contract.GraphQLContract
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(name = "compare", mixinStandardHelpOptions = true, description = ["Compare two GraphQL specifications"])
@Category("GraphQL")
class GraphQLCompareCommand : Callable<Int> {
    @CommandLine.Parameters(index = "0", description = ["Older contract file path"])
    lateinit var olderPath: String

    @CommandLine.Parameters(index = "1", description = ["Newer contract file path"])
    lateinit var newerPath:String

    override fun call(): Int {
        // Both files are parsed before anything is logged, so an invalid file ends the call with
        // an exception and no report is printed.
        val olderFeature = GraphQLContract.parseFile(olderPath).toFeature()
        val newerFeature = GraphQLContract.parseFile(newerPath).toFeature()
        val result = FeatureCompatibility.compare(olderFeature, newerFeature)

        // Every occurrence of ">> REQUEST.BODY" in the report is rewritten to ">> ARGUMENTS"
        // before it is logged.
        logger.log(result.distinctReport().replace(">> REQUEST.BODY", ">> ARGUMENTS"))
        logger.boundary()

        // Only a successful result gives SUCCESS_CODE; any failure gives FAILURE_CODE with the
        // matching message.
        val (exitCode, message) = if (result.success())
            SUCCESS_CODE to "SUCCESS: $newerPath is backward compatible with $olderPath."
        else
            FAILURE_CODE to "FAILED: $newerPath is NOT backward compatible with $olderPath."

        logger.log(message)
        return exitCode
    }
}
