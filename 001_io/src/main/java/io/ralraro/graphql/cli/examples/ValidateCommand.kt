/*
 * Validates the externalised examples kept for a GraphQL spec. run parses the spec file into a
 * feature, loads the example set for the same path, and matches each named example against that
 * feature. It then prints per-example reports and a summary, and returns 1 if any example fails,
 * otherwise 0.
 */
package io.ralraro.graphql.cli.examples

import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.graphql.contract.GraphQLSpecification
import io.ralraro.graphql.expectations.ExternalisedExampleSet
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

@Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate the examples"]
)
class ValidateCommand: Callable<Int> {
    @Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
    var specFile: File? = null
        private set

    @CommandLine.Option(names = ["--verbose"], required = false, description = ["If specified, all the logs including valid examples will be shown"])
    var verbose: Boolean = false

    override fun call(): Int {
        return run()
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun run(): Int {
        // picocli rejects a missing required --spec-file before call runs, so this guard covers
        // direct calls of run.
        if (specFile == null) {
            logger.log("No spec file provided.")
            return 1
        }

        val specFilePath = specFile!!.path
        val feature = GraphQLSpecification.factory.parseFile(specFilePath).toFeature(false)
        val results = ExternalisedExampleSet.loader.load(specFilePath).matchResults(feature)
        printResults(results, specFilePath)
        return if (results.any { !it.second.isSuccess() }) 1 else 0
    }

    private fun printResults(results: List<Pair<String, Result>>, specFilePath: String) {
        logger.log(lineSeparator + "Validating examples associated to $specFilePath:")
        // Numbering follows the filtered list, so without --verbose the numbers count only failing
        // examples; for example, three examples with one failure print a single entry numbered 1.
        filterResults(results).forEachIndexed { index, result ->
            printExampleResult(index, result.first, result.second)
        }
        // The summary uses the unfiltered results, so in that example it still reports a total of
        // 3, with 2 valid and 1 invalid.
        printSummary(results)
    }

    private fun printSummary(results: List<Pair<String, Result>>) {
        logger.log("-".repeat(20))
        logger.log("Summary:")
        logger.log("Total number of examples: ${results.size}")
        logger.log("Number of valid examples: ${results.count { it.second.isSuccess() }}")
        logger.log("Number of invalid examples: ${results.count { !it.second.isSuccess() }}")
    }

    private fun printExampleResult(index: Int, exampleName: String, result: Result) {
        logger.log("-".repeat(20))
        logger.log("${index + 1}. Validation Results for example '$exampleName':$lineSeparator")
        // Only failures get the detailed report; valid examples show just the verdict line.
        if (!result.isSuccess())
            logger.log(result.reportString() + lineSeparator)
        logger.log("Verdict: ${verdictOf(result)}$lineSeparator")
    }

    private fun verdictOf(result: Result): String {
        return if (result.isSuccess()) {
            VALID_LABEL
        } else INVALID_LABEL
    }

    private fun filterResults(results: List<Pair<String, Result>>): List<Pair<String, Result>> {
        // With verbose every result passes; otherwise only the failed ones are kept.
        return results.filter { verbose || !it.second.isSuccess() }
    }

    companion object {
        private const val VALID_LABEL = "VALID"
        private const val INVALID_LABEL = "INVALID"
    }

    private val lineSeparator: String = System.lineSeparator()
}
