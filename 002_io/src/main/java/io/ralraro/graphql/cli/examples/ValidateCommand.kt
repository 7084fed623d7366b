/*
 * Picocli subcommand that checks the example files tied to a GraphQL spec and reports the outcome.
 * runValidation parses the spec into a feature, loads examples from the directories linked to that
 * spec path, runs each against the feature, and passes the named results to reportResults.
 * reportResults prints one block per example and then a summary. The exit code depends only on
 * whether any example failed.
 */
package io.ralraro.graphql.cli.examples

import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.graphql.cli.version.ExitCodes.FAILURE_CODE
import io.ralraro.graphql.cli.version.ExitCodes.SUCCESS_CODE
import io.ralraro.graphql.contract.GraphQLContract
import io.ralraro.graphql.errors.ExternalisedExampleLoader
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
  name = "validate",
  mixinStandardHelpOptions = true,
  description = ["Validate the examples"]
)
class ValidateCommand: Callable<Int> {
  @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
  var specFile: File? = null
      private set

  /**
   * When false, only failing examples get a detailed block; the summary still counts every
   * example.
   */
  @CommandLine.Option(names = ["--verbose"], required = false, description = ["If specified, all the logs including valid examples will be shown"])
  var verbose = false

  private val lineSeparator = System.lineSeparator()

  fun runValidation(): Int {
    specFile?.let {
      val specPath = it.path
      val feature = GraphQLContract.parseFile(it.path).toFeature(false)
      val results = ExternalisedExampleLoader.loadFromDirectory(specPath).runExamples(feature)
      reportResults(results, specPath)
      // An empty result list gives SUCCESS_CODE, because any is false when nothing was loaded; a
      // single failing example among many gives FAILURE_CODE.
      return if(results.any { result -> result.second.isSuccess().not() }) FAILURE_CODE else SUCCESS_CODE
    }

    logger.log("No spec file provided.")
    return FAILURE_CODE
  }

  private fun reportResults(results: List<Pair<String, Result>>, specFile: String) {
    logger.log("${lineSeparator}Validating examples associated to $specFile:")
    // Numbering follows the filtered list: with results valid, invalid, invalid and verbose off,
    // the two invalid ones print as 1 and 2.
    filterForReport(results).forEachIndexed { index, (exampleFileName, result) ->
      printExampleResult(index, exampleFileName, result)
    }
    // The summary uses the unfiltered list, so its totals are the same with or without --verbose.
    printSummary(results)
  }

  private fun printSummary(results: List<Pair<String, Result>>) {
    logger.log("-".repeat(20))
    logger.log("Summary:")
    logger.log("Total number of examples: ${results.size}")
    logger.log("Number of valid examples: ${results.count { (_, result) -> result.isSuccess() }}")
    logger.log("Number of invalid examples: ${results.count { (_, result) -> result.isSuccess().not() }}")
  }

  private fun printExampleResult(index: Int, exampleFileName: String, result: Result) {
    logger.log("-".repeat(20))
    logger.log("${index + 1}. Validation Results for example '$exampleFileName':$lineSeparator")
    // The detailed report is printed only for failures; valid examples show just the verdict.
    if(result.isSuccess().not()) {
      logger.log("${result.reportString()}$lineSeparator")
    }
    logger.log("Verdict: ${verdictLabel(result)}$lineSeparator")
  }

  private fun verdictLabel(result: Result): String {
    return if(result.isSuccess()) VALID_LABEL else INVALID_LABEL
  }

  private fun filterForReport(results: List<Pair<String, Result>>): List<Pair<String, Result>> {
    return results.filter { (_, result) ->
      verbose || result.isSuccess().not()
    }
  }

  override fun call(): Int = runValidation()

  companion object {
    private const val VALID_LABEL = "VALID"
    private const val INVALID_LABEL = "INVALID"
  }
}
