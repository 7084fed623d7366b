/*
 * Compares an older and a newer GraphQL schema, given as two positional paths, and logs the
 * distinct report. It returns SUCCESS or FAILURE as the process exit code. Both schemas are loaded
 * before any comparison, so a load that throws ends the run with no report.
 */
package io.ralraro.graphql.cli

import io.ralraro.core.log.logger
import io.ralraro.graphql.cli2.ExitCodes
import io.ralraro.graphql.comparison.FeatureComparator
import io.ralraro.graphql.contract.FeatureLoader
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Parameters

@Command(
    name = "compare", description = ["Compare two GraphQL specifications"], mixinStandardHelpOptions = true
)
class CompareCommand : Callable<Int> {
    @Parameters(
        index = "0", description = ["Older contract file path"]
    )
    lateinit var olderPath: String

    @Parameters(
        index = "1", description = ["Newer contract file path"]
    )
    lateinit var newerPath: String

    fun runComparison(): Int {
        val olderFeature = FeatureLoader.forPath(olderPath).toFeature()
        val newerFeature = FeatureLoader.forPath(newerPath).toFeature()
        val results = FeatureComparator.compare(olderFeature, newerFeature)
        // Request-body labels in the shared report are renamed to fit GraphQL. The false argument
        // makes the match case-sensitive.
        logger.log(results.distinctReport().replace(">> REQUEST.BODY", ">> ARGUMENTS", false))
        val exitCode = if (results.success()) ExitCodes.SUCCESS else ExitCodes.FAILURE
        // The message names the newer path first, e.g. "v2.graphqls is not backward compatible
        // with v1.graphqls."
        if (exitCode == ExitCodes.FAILURE) logger.log("$newerPath is not backward compatible with $olderPath.")
        return exitCode
    }

    override fun call(): Int = runComparison()
}
