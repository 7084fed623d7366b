/*
 * Loads GraphQL example files from directories, turns each into a scenario stub tied to a matching
 * operation, and later checks each stub against a feature. Loading goes from
 * loadExamplesFromDirectory through GraphQLExample.parseExample to toExternalisedExample. That
 * last step looks up the scenario by GraphQLScenarioName, parses the response through the
 * scenario's body pattern, checks selected fields and optional errors, then rewraps the request
 * body as GraphQLRequestValue. loadFromSpecification builds the feature itself from a
 * specification file and reads its implicit example directories without validation. matchResults
 * then reports one Result per example file name.
 */
package io.ralraro.graphql.expectations

import io.ralraro.core.Feature
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.examples.server.ExampleMismatchMessages
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedJSONArray
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.graphql.config.ConfigLoader
import io.ralraro.graphql.contract.GraphQLSpecification
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.fields.FieldSelectionValidator
import io.ralraro.graphql.fields.GraphQLRequestValue
import io.ralraro.graphql.query.GraphQLScenarioName
import io.ralraro.graphql.resolver.GraphQLRequestDetails
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.mock.mockFromJSON
import io.ralraro.stub.API
import java.io.File

/**
 * The private constructor takes examples that are already built; the public constructor and the
 * Loader decide how they are produced.
 */
class ExternalisedExampleSet private constructor(
    val expectations: List<ExternalisedExample>
) {
    /**
     * Reads every example file under path and validates each against the scenarios of features; a
     * missing operation or a failed check throws here.
     */
    constructor(path: String, features: List<Feature>) : this(loadExamplesFromDirectory(path, features))

    /**
     * Returns file name and combined result pairs in expectation order; mismatches are returned,
     * not thrown, so one bad example does not hide the others.
     */
    fun matchResults(feature: Feature): List<Pair<String, Result>> {
        return expectations.map { expectation ->
            val (file, stub) = expectation
            // LicenseResolver.utilize runs once per example, ahead of its matching.
            LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_VALIDATED, listOf(RalraroProtocol.GRAPHQL), emptySet())
            // Matching is flag based and takes its wording from ExampleMismatchMessages;
            // Result.fromResults folds the several results into one.
            val results = feature.matchResultFlagBased(stub, ExampleMismatchMessages).results
            file.name to Result.fromResults(results)
        }
    }

    companion object Loader {
        fun loadFromSpecification(path: String): ExternalisedExampleSet {
            // The specification's path is used to locate the implicit example directories,
            // resolved together with the loaded config.
            val specification = GraphQLSpecification
                .parseFile(path)
                .toFeature(false)
            // examples in the implicit directories are loaded without validating them
            val examples = API.implicitDirsForSpecifications(File(specification.path), ConfigLoader.loadRalraroConfig()).map { it.canonicalPath }
                .flatMap { implicitDirectory -> loadExamplesFromDirectory(implicitDirectory, listOf(specification), false) }

            // Examples from all implicit directories are concatenated in the order the directories
            // were returned.
            return ExternalisedExampleSet(examples)
        }

        /**
         * validate defaults to true; when it is false, operation lookup, response parsing and stub
         * building still run, and only the field-selection and errors checks are skipped.
         */
        private fun loadExamplesFromDirectory(path: String, features: List<Feature>, validate: Boolean = true): List<ExternalisedExample> {
            val exampleFiles = File(path).walk()
                .filter { file ->
                    GraphQLExample.isExampleFile(file)
                }
                .toList()

            println()

            // This only affects logging; the walk above decides which files are read.
            if(File(path).exists())
                logger.log("Reading expectations in directory $path")

            return exampleFiles.map {
                logger.log("Reading expectation file ${it.path}".prependIndent("  "))
                val example = GraphQLExample.parseExample(it)
                toExternalisedExample(example, it, features, validate)
            }
        }

        /**
         * Order is lookup, parse, check, build; the operation must exist in features even when
         * validate is false, otherwise a ContractException with an OperationNotFoundException
         * cause is thrown.
         */
        fun toExternalisedExample(example: GraphQLExample, file: File, features: List<Feature>, validate: Boolean): ExternalisedExample {
            val scenarios = scenariosByOperation(features)
            val operationIdentifier = example.toGraphQLOperationIdentifier()
            val scenario = scenarios[operationIdentifier] ?: throw ContractException("GraphQL operation for ${operationIdentifier.name} not found", exceptionCause = OperationNotFoundException())

            // The scenario's response body pattern is cast to Pattern so it can parse the example
            // response.
            val responsePattern = scenario.httpResponsePattern.body.pattern as Pattern
            val response = responsePattern.parse(example.response, scenario.resolver)

            val request = GraphQLRequestDetails.parseQuery(example.printableRequest)
            // Compares the parsed response against the fields that the request's query selects,
            // using the printable request text.
            val result = FieldSelectionValidator.validateValue(response, selectedFields = request.selectedFields, scenario.resolver, example.printableRequest)
            if(validate)
                result.throwOnFailure()

            // Errors are checked only when the example has them and validation is on; they are
            // parsed as a JSON array and matched with a fresh Resolver.
            if(example.errors != null && validate) {
                val errors = parsedJSONArray(example.errors)
                errorsPattern.matches(errors, Resolver()).throwOnFailure()
            }

            // Serialises the example with the scenario's response pattern and resolver, giving the
            // JSON that mockFromJSON reads.
            val exampleJson = example.toJSON(responsePattern, scenario.resolver)

            val stub = mockFromJSON(exampleJson.jsonObject)
            val newRequestBody = stub.request.body as? JSONObjectValue ?: throw ContractException("JSON response expected in expectation file ${file.canonicalPath}")
            // Only the request body is replaced, wrapped as GraphQLRequestValue; the response and
            // other request parts are kept from the parsed stub.
            val newStub = stub.copy(
                request = stub.request.copy(
                    body = GraphQLRequestValue(newRequestBody)
                )
            )

            return ExternalisedExample(file, newStub)
        }

        /**
         * Maps each scenario's GraphQLScenarioName to that scenario across all features; if two
         * scenarios share a name, the later one wins, because toMap keeps the last pair.
         */
        private fun scenariosByOperation(features: List<Feature>) =
            features.flatMap { feature ->
                feature.scenarios.map {
                    GraphQLScenarioName(it.name) to it
                }
            }.toMap()

    }
}
