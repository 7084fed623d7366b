/*
 * Provides an examples command whose only subcommand, validate, loads a GraphQL spec, matches its
 * externalised examples against it, and logs a report per example followed by a summary. Run on
 * its own, the parent command just logs a hint and fails. Results are computed once. Only failing
 * examples are printed unless --verbose is set, but the summary always counts every example. The
 * exit code is FAILURE if any example fails.
 */
package io.ralraro.graphql.cli

import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.graphql.cli2.ExitCodes
import io.ralraro.graphql.contract.FeatureLoader
import io.ralraro.graphql.externalised.ExternalisedExampleMatcher
import java.io.File
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "examples",
    description = ["GraphQL examples command"],
    mixinStandardHelpOptions = true,
    subcommands = [ExamplesCommand.ValidateExamplesCommand::class]
)
class ExamplesCommand : Callable<Int> {
    fun printInvalidArguments(): Int {
        logger.log("Invalid arguments provided. Please refer to --help for more info.")
        return ExitCodes.FAILURE
    }

    override fun call(): Int = printInvalidArguments()

    companion object {
        private const val VALID_VERDICT: String = "VALID"
        private const val INVALID_VERDICT: String = "INVALID"
    }

    @Command(
        name = "validate",
        description = ["Validate the examples"],
        mixinStandardHelpOptions = true
    )
    class ValidateExamplesCommand : Callable<Int> {
        @Option(
            names = ["--spec-file"],
            description = ["Specification file path"],
            required = true
        )
        /**
         * Picocli marks this option required, but runValidation still checks for null so that a
         * direct call without the option fails cleanly.
         */
        var specFile: File? = null
            private set

        @Option(
            names = ["--verbose"],
            description = ["If specified, all the logs including valid examples will be shown"],
            required = false
        )
        var verbose: Boolean = false

        fun runValidation(): Int {
            if (specFile == null) {
                logger.log("No spec file provided.")
                return ExitCodes.FAILURE
            }

            val specPath = specFile!!.path
            val feature = FeatureLoader.forPath(specPath).toFeature(false)
            val examples = ExternalisedExampleMatcher.forPath(specPath).matchResults(feature)
            validateExamples(examples, specPath)
            // An empty example list gives SUCCESS, because any() on it is false.
            return if (examples.any { !it.second.isSuccess() }) ExitCodes.FAILURE else ExitCodes.SUCCESS
        }

        private val lineSeparator: String = System.lineSeparator()

        private fun validateExamples(examples: List<Pair<String, Result>>, specPath: String) {
            logger.log("${lineSeparator}Validating examples associated to $specPath:")

            // Numbering follows the filtered list. Without --verbose, the first failing example is
            // printed as 1 even if valid examples come before it.
            filterExamples(examples).forEachIndexed { index, (name, result) ->
                printExampleResult(index, name, result)
            }

            printSummary(examples)
        }

        private fun printSummary(examples: List<Pair<String, Result>>) {
            logger.log("-".repeat(20))
            logger.log("Summary:")
            logger.log("Total number of examples: ${examples.size}")
            logger.log("Number of valid examples: ${examples.count { it.second.isSuccess() }}")
            logger.log("Number of invalid examples: ${examples.count { !it.second.isSuccess() }}")
        }

        private fun printExampleResult(index: Int, name: String, result: Result) {
            logger.log("-".repeat(20))
            logger.log("${index + 1}. Validation Results for example '$name':$lineSeparator")

            // Only failures get the detailed report; valid examples show just their verdict.
            if (!result.isSuccess()) logger.log(result.reportString() + lineSeparator)
            logger.log("Verdict: ${verdictLabel(result)}$lineSeparator")
        }

        private fun verdictLabel(result: Result): String = if (result.isSuccess()) VALID_VERDICT else INVALID_VERDICT

        private fun filterExamples(examples: List<Pair<String, Result>>): List<Pair<String, Result>> {
            // With verbose every result is kept, otherwise only failures. For example, 3 results
            // with 1 failure print a single entry.
            return examples.filter { verbose || !it.second.isSuccess() }
        }

        override fun call(): Int = runValidation()
    }
}
