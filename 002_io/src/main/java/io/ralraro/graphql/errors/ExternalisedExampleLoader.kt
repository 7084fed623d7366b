/*
 * Turns GraphQL example files into request-response stubs and checks them against the spec's
 * scenarios. loadFromDirectory parses the spec and walks each directory linked to its path. For
 * every example file, readExampleFiles finds the scenario by operation identifier, checks the
 * response and builds a stub. runExamples then matches each stub against a feature and pairs the
 * example's file name with the combined result.
 */
package io.ralraro.graphql.errors

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.examples.server.InteractiveExamplesMismatchMessages
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONArray
import io.ralraro.core.Resolver
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.graphql.contract.GraphQLContract
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.fieldmatch.GraphQLQueryValue
import io.ralraro.graphql.fieldmatch.match
import io.ralraro.graphql.license.ExecutionMode
import io.ralraro.graphql.license.utilizeGraphQl
import io.ralraro.graphql.query.OperationIdentifier
import io.ralraro.graphql.query2.GraphQLRequestDetails
import io.ralraro.license.core.LicenseResolver
import io.ralraro.mock.mockFromJSON
import io.ralraro.stub.implicitDirsForSpecifications
import java.io.File

class ExternalisedExampleLoader private constructor(
  val examples: List<ExternalisedExample>
) {
  /**
   * Reads in strict mode, so a response mismatch or a bad errors section throws instead of being
   * ignored.
   */
  constructor(specPath: String, features: List<Feature>)
          : this(readExampleFiles(specPath, features))

  /**
   * Only the file name labels each result, so same-named files from different directories share a
   * label.
   */
  fun runExamples(feature: Feature): List<Pair<String, Result>> {
    return examples.map { example ->
      val results = feature.matchResultFlagBased(example.scenarioStub, InteractiveExamplesMismatchMessages).results
      example.exampleFile.name to Result.fromResults(results)
    }
  }

  companion object {
    fun loadFromDirectory(specPath: String): ExternalisedExampleLoader {
      val feature = GraphQLContract.parseFile(specPath).toFeature(false)
      val exampleDirs = implicitDirsForSpecifications(File(feature.path)).map { dir -> dir.canonicalPath }
      // Non-strict: response mismatches do not throw here, but an unknown operation or a
      // non-object request body still does.
      return ExternalisedExampleLoader(exampleDirs.flatMap { exampleDir -> readExampleFiles(exampleDir, listOf(feature), false) })
    }

    private fun readExampleFiles(specPath: String, features: List<Feature>, strict: Boolean = true): List<ExternalisedExample> {
      val scenarioIndex = indexScenarios(features)
      val exampleFiles = File(specPath).walk().filter { GraphQLExample.isExampleFile(it) }.toList()
      println()
      if(File(specPath).exists()) {
        logger.log("Reading expectations in directory $specPath")
      }

      return exampleFiles.map { file ->
        LicenseResolver.utilizeGraphQl(ExecutionMode.EXAMPLE)
        logger.log("Reading expectation file ${file.path}".prependIndent("  "))
        val example = GraphQLExample.parseExample(file)
        val id = example.toGraphQLOperationIdentifier()
        // An example whose operation has no scenario aborts the whole load with ContractException,
        // even when not strict.
        val scenario = scenarioIndex[id] ?: throw ContractException("GraphQL operation for ${id.qualifiedName} not found")
        // Unchecked cast; a body pattern of any other type throws ClassCastException.
        val responsePattern = scenario.httpResponsePattern.body.pattern as io.ralraro.core.pattern.Pattern
        // The response is parsed with the scenario's pattern and compared against the fields the
        // query selects; outside strict mode the match result is discarded.
        match(responsePattern.parse(example.response, scenario.resolver), GraphQLRequestDetails.parse(example.printableRequest).selectedFields, scenario.resolver,example.printableRequest).also {
          if (strict) {
            it.throwOnFailure()
          }
        }
        // A null errors section is skipped; otherwise it is checked only in strict mode.
        example.errors?.let { if(strict) errorPattern.matches(parsedJSONArray(it), Resolver()).throwOnFailure() }

        val scenarioStub = mockFromJSON(example.toJSON(responsePattern, scenario.resolver).jsonObject)
        val requestBody = scenarioStub.request.body as? JSONObjectValue ?: throw ContractException("JSON response expected in expectation file ${file.canonicalPath}")
        // The object request body is wrapped in a GraphQLQueryValue, and the stub is copied with
        // that new request.
        val request = scenarioStub.request.copy(body = GraphQLQueryValue(requestBody))
        ExternalisedExample(file, scenarioStub.copy(request = request))
      }
    }

    /**
     * Keys are OperationIdentifiers built from scenario names; on duplicate keys toMap keeps the
     * last pair, so a later feature's scenario wins.
     */
    private fun indexScenarios(features: List<Feature>): Map<OperationIdentifier, Scenario> = features.flatMap { feature ->
      feature.scenarios.map { scenario ->
        OperationIdentifier(scenario.name) to scenario
      }
    }.toMap()
  }
}
