/*
 * Turns GraphQL example files into stub scenarios and checks them against a feature. Each file is
 * matched to the scenario with the same operation identifier. Its response is parsed with that
 * scenario's response pattern and validated against the requested fields. It then becomes a
 * ScenarioStub whose request body is wrapped as GraphQL JSON. The example list is fixed at
 * construction, and matchResults later reports one result per file.
 */
package io.ralraro.graphql.externalised

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.examples.server.InteractiveExamplesMismatchMessages
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.graphql.internal.LicenseKeyProvider
import io.ralraro.graphql.contract.FeatureLoader
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.query.GraphQLOperationIdentifier
import io.ralraro.graphql.response.GraphQLRequestDetails
import io.ralraro.graphql.types.GraphQLJsonValue
import io.ralraro.graphql.types.QueryMatcher
import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicensedProduct
import io.ralraro.mock.mockFromJSON
import io.ralraro.stub.API
import java.io.File

class ExternalisedExampleMatcher(val examples: List<ExternalisedExample>) {
    /**
     * This loads in strict mode, so the first response that fails field validation aborts the
     * whole load with an exception.
     */
    constructor(directory: String, features: List<Feature>) : this(loadExamples(directory, features))

    /**
     * Returns one pair per example, in list order, holding the file name and the merged result of
     * all its matches; files with the same name from different directories each keep their own
     * pair.
     */
    fun matchResults(feature: Feature): List<Pair<String, Result>> {
        return examples.map {
            val matchResults = feature.matchResultFlagBased(it.scenarioStub, InteractiveExamplesMismatchMessages).results
            Pair(it.exampleFile.name, Result.fromResults(matchResults))
        }
    }

    companion object ExampleLoader {
        /**
         * Builds one feature from the contract in the directory, then reads examples from each
         * implicit example directory of that spec's path. Loading is not strict, so field
         * validation failures do not throw.
         */
        fun loadFromDirectory(directory: String): ExternalisedExampleMatcher {
            val features = FeatureLoader.ContractTestBuilder.load(directory).toFeature(false)
            val examples = API.implicitDirsForSpecifications(File(features.path)).map {
                it.canonicalPath
            }.flatMap {
                loadExamples(it, listOf(features), strict = false)
            }
            return ExternalisedExampleMatcher(examples)
        }

        /**
         * Keys every scenario by an identifier built from its name; on duplicate identifiers,
         * within or across features, the later scenario wins.
         */
        private fun buildScenarioMap(features: List<Feature>): Map<GraphQLOperationIdentifier, Scenario> {
            return features.map { feature -> feature.scenarios.associateBy { GraphQLOperationIdentifier(it.name) } }.flatMap { it.entries }.associate { it.toPair() }
        }

        private fun loadExamples(directory: String, features: List<Feature>, strict: Boolean = true): List<ExternalisedExample> {
            val scenarioMap = buildScenarioMap(features)

            val dataFiles = File(directory).walk().filter { GraphQLExample.isExampleFile(it) }.toList()
            println()

            if(File(directory).exists())
                logger.log("Reading expectations in directory $directory")

            return dataFiles.map { dataFile ->
                logger.log("Reading expectation file ${dataFile.path}".prependIndent("  "))

                LicenseData.setup(LicenseKeyProvider.licenseKey()).utilize(LicensedProduct.GRAPHQL)

                val graphqlExample = GraphQLExample.parseExample(dataFile)
                val expectationQueryType = graphqlExample.toGraphQLOperationIdentifier()
                // An operation with no scenario throws here even when strict is false, which ends
                // the whole load.
                val scenario = scenarioMap[expectationQueryType] ?: throw ContractException("GraphQL operation for ${expectationQueryType.qualifiedName} not found")

                val contractResponse = scenario.httpResponsePattern.body.pattern as Pattern

                val rawValue = contractResponse.parse( graphqlExample.response, scenario.resolver)
                val requestedFields = GraphQLRequestDetails.factory.fromRequest(graphqlExample.printableRequest).selectedFields
                // Only the fields selected in the example's request are checked in the parsed
                // response.
                val rawValidationResult = QueryMatcher.matchValue(rawValue, requestedFields, scenario.resolver, graphqlExample.printableRequest)
                // When strict is false the validation result is dropped, so an invalid response
                // still becomes a stub.
                if(strict)
                    rawValidationResult.throwOnFailure()

                val scenarioStub = mockFromJSON(graphqlExample.toJSON(contractResponse, scenario.resolver).jsonObject)
                val httpRequest: HttpRequest = scenarioStub.request
                // A request body that is not a JSON object raises ContractException for this file.
                val body = scenarioStub.request.body as? JSONObjectValue ?: throw ContractException("JSON response expected in expectation file ${dataFile.canonicalPath}")
                // Only the request body is replaced, by a GraphQLJsonValue wrapper; the rest of
                // the stub and the request is kept as it is.
                return@map ExternalisedExample(dataFile, scenarioStub.copy(request = httpRequest.copy(body = GraphQLJsonValue(body))))
            }
        }
    }
}
