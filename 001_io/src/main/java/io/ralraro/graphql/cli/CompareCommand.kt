/*
 * A picocli command that parses two GraphQL spec files and checks whether the newer one is
 * backward compatible with the older one using FeatureCompatibility. It logs the report and then a
 * one-line verdict, and returns exit code 0 when compatible and 1 otherwise. Picocli fills both
 * positional paths before call() runs, and reading a lateinit path before that throws.
 */
package io.ralraro.graphql.cli

import io.ralraro.core.log.logger
import io.ralraro.graphql.compatibility.FeatureCompatibility
import io.ralraro.graphql.contract.GraphQLSpecification
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(name = "compare", mixinStandardHelpOptions = true, description = ["Compare two GraphQL specifications"])
@Category("GraphQL")
class CompareCommand : Callable<Int> {
    @CommandLine.Parameters(index = "0", description = ["Older contract file path"])
    lateinit var olderContractPath: String

    @CommandLine.Parameters(index = "1", description = ["Newer contract file path"])
    lateinit var newerContractPath: String

    fun compareSpecifications(): Int {
        // If either file fails to parse, the exception leaves the method here, before any
        // comparison or logging.
        val olderSpecification =
            GraphQLSpecification.factory
                .parseFile(olderContractPath)
                .toFeature()

        val newerSpecification =
            GraphQLSpecification.factory
                .parseFile(newerContractPath)
                .toFeature()

        val results = FeatureCompatibility.compare(olderSpecification, newerSpecification)

        // The report is logged with every ">> REQUEST.BODY" in its text replaced by ">>
        // ARGUMENTS".
        logger.log(
            results.
            distinctReport().
            replace(">> REQUEST.BODY", ">> ARGUMENTS"),
        )

        logger.boundary()

        // Chooses the exit code and message together: a successful result gives 0 and a SUCCESS
        // line, and anything else gives 1 and a FAILED line.
        val (exitStatus, message) = when {
            results.success() ->
                0 to "SUCCESS: $newerContractPath is backward compatible with $olderContractPath."
            else -> 1 to "FAILED: $newerContractPath is NOT backward compatible with $olderContractPath."
        }

        logger.log(message)

        return exitStatus
    }

    override fun call(): Int {
        return compareSpecifications()
    }
}
