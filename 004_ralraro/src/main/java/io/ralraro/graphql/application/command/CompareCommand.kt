/*
 * Compares two GraphQL specification files given as positional arguments, older first. Both are
 * parsed into features and checked with GraphQLBackwardCompatibility.check, and the resulting
 * message is logged.
 */
package io.ralraro.graphql.application.command

import io.ralraro.core.log.logger
import io.ralraro.graphql.application.GraphQLBackwardCompatibility
import io.ralraro.graphql.specification.GraphQLSpecification
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "compare",
    mixinStandardHelpOptions = true,
    description = ["Compare two GraphQL specifications"]
)
class CompareCommand: Callable<Int> {
    @CommandLine.Parameters(index = "0", description = ["Older contract file path"])
    lateinit var olderSpecificationPath: String

    @CommandLine.Parameters(index = "1", description = ["Newer contract file path"])
    lateinit var newerSpecificationPath: String
    override fun call(): Int {
        val olderFeature = GraphQLSpecification.fromFile(olderSpecificationPath).toFeature()
        val newerFeature = GraphQLSpecification.fromFile(newerSpecificationPath).toFeature()

        val (result, message) = GraphQLBackwardCompatibility.check(
            olderFeature,
            newerFeature,
            "$newerSpecificationPath is not backward compatible with $olderSpecificationPath."
        )

        logger.log(message)

        // Returns the first component of the check's result, which picocli can use as the process
        // exit code.
        return result
    }
}
