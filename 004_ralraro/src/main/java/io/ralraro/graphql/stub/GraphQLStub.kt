/*
 * Builds an HTTP stub that serves GraphQL contracts, together with the handlers and interceptors
 * that adapt plain HTTP stubbing to GraphQL. Contract files are loaded into features. Examples
 * come from folders next to each spec and from caller-given folders, and are checked against the
 * features before becoming stub data. The resulting HttpStub is then extended in a fixed chain: an
 * introspection handler backed by graphql-java, a request interceptor that inlines variables into
 * the query, a response interceptor that trims responses to the selected fields, and a handler
 * that splits multi-selection queries and merges their answers. GraphQLStub itself only exposes
 * the client and closes the wrapped stub.
 */
package io.ralraro.graphql.stub

import graphql.GraphQL
import graphql.schema.GraphQLScalarType
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import graphql.schema.idl.TypeDefinitionRegistry
import io.ralraro.core.Feature
import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.graphql.internal.LicenseKeyProvider
import io.ralraro.graphql.config.ConfigFileHolder
import io.ralraro.graphql.contract.FeatureLoader
import io.ralraro.graphql.externalised.ExternalisedExampleMatcher
import io.ralraro.graphql.query.GraphQLQueryBuilder
import io.ralraro.graphql.query.GraphQLResponseSplitter
import io.ralraro.graphql.types.StringCoercing
import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicensedProduct
import io.ralraro.mock.NoMatchingScenario
import io.ralraro.mock.ScenarioStub
import io.ralraro.stub.HttpStub
import io.ralraro.stub.HttpStubData
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler
import io.ralraro.stub.RequestInterceptor
import io.ralraro.stub.ResponseInterceptor
import io.ralraro.stub.implicitDirsForSpecifications
import java.io.Closeable
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Tries the request body of every scenario against the stub's body. It returns true as soon as any
 * scenario succeeds and throws NoMatchingScenario carrying every result otherwise, so it never
 * returns false. A feature with no scenarios yields an empty result list and therefore throws.
 */
fun Feature.matchesSpecification(scenarioStub: ScenarioStub): Boolean {
    val results: List<Result> = this.scenarios.map {
        it.httpRequestPattern.body.matches(scenarioStub.request.body, it.resolver)
    }

    results.firstOrNull { it.isSuccess() } ?: throw NoMatchingScenario(Results(results))
    return true
}

class GraphQLStub(private val httpStub: HttpStub): Closeable {

    /**
     * Client of the wrapped stub, exposed so callers can send requests to it.
     */
    val client = httpStub.client

    companion object {
        @JvmStatic
        fun createGraphQLStub(host: String = "localhost", port: Int = 9000): GraphQLStub {
            return createGraphQLStub(listOf(), host, port)
        }

        @JvmStatic
        fun createGraphQLStub(contracts: List<String>, host: String = "localhost", port: Int = 9000): GraphQLStub {
            // Both the contract list and the ".ralraro" folder are derived from this one config
            // path.
            val configFilePath = ConfigFileHolder.configFilePath()
            // Contracts are resolved relative to a ".ralraro" folder beside the config file; the
            // config path must have a parent directory.
            val ralraroFolderPath = File(configFilePath).parentFile.resolve(".ralraro").canonicalPath
            // graphqlContractPaths keeps only files ending in ".graphqls" or ".graphql".
            val contractPaths = contractFilePathsFrom(configFilePath, ralraroFolderPath, ::graphqlContractPaths)
            // The public "contracts" argument is passed through as the list of example data
            // directories, not as contract files.
            return createGraphQLStub(contractPaths, contracts, host, port)
        }

        @JvmStatic
        internal fun createGraphQLStub(contractPaths: List<ContractPathData>, dataDirPaths: List<String>, host: String = "localhost", port: Int = 9000): GraphQLStub {
            // Each contract becomes a Feature, and the first one that fails to load aborts
            // creation with an exception whose message is built from its cause.
            val features = contractPaths.map {
                try {
                    FeatureLoader.from(it.path).toFeature()
                } catch (throwable: Throwable) {
                    throw Exception(exceptionCauseMessage(throwable), throwable)
                }
            }

            // For each feature, examples are gathered from the implicit folders next to its spec
            // file. Each matcher is given all features, not just this one.
            val externalisedFeatureBasedExamples = features.map { feature ->
                val implicitDataDirs = implicitDirsForSpecifications(File(feature.path))
                val allExamples = implicitDataDirs.map { it.canonicalPath }.map { ExternalisedExampleMatcher(it, features).getExamples() }.flatten()
                logger.newLine()

                val matchingExamples = allExamples.filter { example ->
                    matchesSpecification(feature, example.stub)
                }

                val scenarioStubs = matchingExamples.map { it.stub }
                feature to scenarioStubs
            }

            // utilize is called once per example matched to a feature; for example, two features
            // with 3 and 2 examples give 5 calls.
            externalisedFeatureBasedExamples.forEach { (_, list) ->
                for (i in 1..list.size) {
                    LicenseData.setup(LicenseKeyProvider.licenseKey()).utilize(LicensedProduct.GRAPHQL)
                }
            }

            // Ad hoc examples from the caller's folders are pooled together and later tested
            // against every feature.
            val externalisedAdhocExamples = dataDirPaths.map { ExternalisedExampleMatcher(it, features).getExamples() }.flatten()

            println()
            val scenarioStubsForEachFeature: List<Pair<Feature, List<ScenarioStub>>> =
                features.map { feature ->
                    logger.newLine()
                    // An ad hoc example that matches several features is added to each of those
                    // features' stub lists.
                    val matchingExamples = externalisedAdhocExamples.filter { stub ->
                        matchesSpecification(feature, stub.stub)
                    }

                    val scenarioStubs = matchingExamples.map { it.stub }

                    feature to scenarioStubs
                }

            // Ad hoc examples come first in the list, followed by the examples found beside each
            // spec.
            val stubData = toHttpStubData(scenarioStubsForEachFeature + externalisedFeatureBasedExamples)
            // The raw schema text is read again here so the introspection handler can build an
            // executable graphql-java schema from it.
            val rawSchemas = contractPaths.map { GraphQLRawSchema(it.path, File(it.path).readText()) }
            // The working directory is set to the canonical path of the config file itself.
            val httpStub = HttpStub(features, stubData, host, port, ::consoleLog, workingDirectory = File(ConfigFileHolder.configFilePath()).canonicalPath)

            // Each register call returns the same HttpStub, which lets the four GraphQL extensions
            // be chained onto it.
            val newerStub =
                httpStub.registerHandlerForIntrospectionQuery(rawSchemas)
                    .registerRequestInterceptorToResolveVariablesInQuery()
                    .registerResponseInterceptorToReturnOnlySubSelectedFields()
                    .registerHandlerForMultipleQueryProcessing()

            return GraphQLStub(newerStub)
        }

        /**
         * Both responses must have a JSON object body with a "data" object, otherwise the casts or
         * lookups fail. Status, headers and other top-level keys come from the first response. On
         * duplicate keys inside "data", the second response wins, and its other top-level keys
         * such as "errors" are dropped. For example, data {a:1} merged with {a:3,b:2} gives
         * {a:3,b:2}.
         */
        private fun merge(httpResponse1: HttpResponse, httpResponse2: HttpResponse): HttpResponse {
            val jsonBody1 = httpResponse1.body as JSONObjectValue
            val data1 = jsonBody1.getJSONObjectValue("data").jsonObject
            val data2 = (httpResponse2.body as JSONObjectValue).getJSONObjectValue("data").jsonObject

            val mergedJsonObject = jsonBody1.copy(jsonBody1.jsonObject.plus(
                mapOf("data" to JSONObjectValue(data1 + data2))
            ))

            return httpResponse1.copy(body = mergedJsonObject)
        }

        private fun HttpStub.registerHandlerForMultipleQueryProcessing(): HttpStub {
            val multipleSelectionRequestHandler = object : RequestHandler {
                override val name: String
                    get() = "GraphQL MultiQuery Request Handler"

                // Returning null lets the stub fall back to other handling; this happens for
                // non-JSON bodies, bodies without a query, and queries with a single selection.
                override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
                    val jsonBody = httpRequest.body as? JSONObjectValue ?: return null
                    val queryBuilder = jsonBody.queryFrom() ?: return null

                    if (!queryBuilder.hasMultipleSelections()) return null

                    val stubResponses = mutableListOf<HttpStubResponse>()
                    // Each split-off request is served on its own by the enclosing HttpStub, and
                    // the answers are collected in the order the builder produced them.
                    for (request in queryBuilder.generateRequests(jsonBody, httpRequest)) {
                        val stubResponse = this@registerHandlerForMultipleQueryProcessing.serveStubResponse(request)
                        stubResponses += stubResponse
                    }

                    // The builder may produce no requests, in which case there is nothing to
                    // merge.
                    if (stubResponses.isEmpty()) return null

                    // Folding starts from the first response and merges the others into it
                    return stubResponses.drop(1).fold(stubResponses.first()) { stubResponse1, stubResponse2 ->
                        val httpResponse1 = stubResponse1.response
                        // Only the response is replaced in the copy, so the other fields of the
                        // first stub response are kept for the merged result.
                        val httpResponse2 = stubResponse2.response

                        stubResponse1.copy(response = merge(httpResponse1, httpResponse2))
                    }
                }
            }

            this.registerHandler(multipleSelectionRequestHandler)
            return this
        }

        private fun HttpStub.registerHandlerForIntrospectionQuery(rawSchemas: List<GraphQLRawSchema>): HttpStub {
            val introspectionQueryHandler = object : RequestHandler {
                override val name: String
                    get() = "GraphQL Schema Query Handler"

                // Answers introspection queries from the contract schemas.
                // executeIntrospectionQuery returns null for other queries, and in that case this
                // handler returns null.
                override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
                    val jsonBody = httpRequest.body as? JSONObjectValue ?: return null
                    val queryBuilder = jsonBody.queryFrom() ?: return null
                    val query = queryBuilder.query ?: return null
                    // The sequence is lazy and firstOrNull stops after one element, so only the
                    // first raw schema is executed. A null result from it makes the handler return
                    // null.
                    val response = rawSchemas.asSequence().map { rawGraphQLSchema ->
                        executeIntrospectionQuery(rawGraphQLSchema.content, query)
                    }.firstOrNull() ?: return null

                    // The introspection JSON text is parsed into the body of a 200 response.
                    return HttpStubResponse(HttpResponse(200, parsedJSONObject(response)))
                }
            }

            this.registerHandler(introspectionQueryHandler)
            return this
        }

        private fun HttpStub.registerRequestInterceptorToResolveVariablesInQuery(): HttpStub {
            val httpRequestInterceptor = object : RequestInterceptor {
                // Rewrites the "query" field with the variables applied. Every other key in the
                // body, "variables" included, is kept unchanged.
                override fun interceptRequest(httpRequest: HttpRequest): HttpRequest {
                    val jsonBody = httpRequest.body as? JSONObjectValue ?: return httpRequest

                    // A missing or non-object "variables" entry is treated as an empty object, so
                    // the query is still rebuilt.
                    val jsonObjectMap = jsonBody.findFirstChildByPath("variables") as? JSONObjectValue ?: JSONObjectValue()
                    val queryBuilder = jsonBody.queryFrom() ?: return httpRequest

                    return httpRequest.copy(
                        body = JSONObjectValue(
                            jsonBody.jsonObject.plus(
                                mapOf("query" to StringValue(queryBuilder.buildQuery(jsonObjectMap.jsonObject)))
                            )
                        )
                    )
                }
            }

            this.registerRequestInterceptor(httpRequestInterceptor)
            return this
        }

        private fun HttpStub.registerResponseInterceptorToReturnOnlySubSelectedFields(): HttpStub {
            val httpResponseInterceptor = object : ResponseInterceptor {
                override fun interceptResponse(httpRequest: HttpRequest, httpResponse: HttpResponse): HttpResponse {
                    val responseJsonBody = httpResponse.body as? JSONObjectValue ?: return httpResponse
                    // Introspection responses are returned unchanged, since the handler above
                    // already built them from the real schema.
                    if(responseJsonBody.findFirstChildByPath("data.__schema") != null) return httpResponse

                    val requestJsonBody = httpRequest.body as? JSONObjectValue ?: return httpResponse
                    val queryBuilder = requestJsonBody.queryFrom() ?: return httpResponse

                    // The splitter shapes the stubbed response to the fields the query actually
                    // selects.
                    val responseSplitter = GraphQLResponseSplitter(queryBuilder, httpResponse)

                    try {
                        // A query with several selections is split into one response per
                        // selection, and these are folded with merge into a single body.
                        if (queryBuilder.hasMultipleSelections()) {
                            val stubResponses = responseSplitter.splitResponses()
                            if (stubResponses.isEmpty()) return httpResponse

                            // Same fold as the request handler: the others are merged into the first
                            // split response, and on duplicate "data" keys the later split wins.
                            return stubResponses.drop(1).fold(stubResponses.first(), ::merge)
                        }

                        // A single-selection query keeps the response's status and headers; only
                        // the body is replaced by the filtered one.
                        return httpResponse.copy(body = responseSplitter.filterResponse())
                    } catch (ex: Exception) {
                        // The rethrown exception keeps only the original message, placed on a new
                        // line after a fixed prefix.
                        throw Exception("An exception occurred while serving the request:${System.lineSeparator()}${ex.message}")
                    }
                }
            }

            this.registerResponseInterceptor(httpResponseInterceptor)
            return this
        }

        /**
         * Returns null when the body has no string "query". Every "__typename" substring is
         * removed from the query text before the builder sees it.
         */
        private fun JSONObjectValue.queryFrom(): GraphQLQueryBuilder? {
            val rawQuery = this.findFirstChildByPath("query") as? StringValue ?: return null

            // Because the query is rebuilt from this stripped text, the rewritten request no
            // longer contains "__typename".
            return GraphQLQueryBuilder(queryString = rawQuery.string.replace("__typename", ""))
        }

        /**
         * Turns each matched example into stub data that is tied to the first scenario whose
         * request body pattern accepts it. first throws if no scenario matches.
         */
        private fun toHttpStubData(scenarioStubs: List<Pair<Feature, List<ScenarioStub>>>): List<HttpStubData> {
            return scenarioStubs.flatMap { (feature, scenarioStubs) ->
                val scenarios = scenarioStubs.map { stub ->
                    val scenario = feature.scenarios.first { scenario ->
                        val result = scenario.httpRequestPattern.body.matches(stub.request.body, scenario.resolver)
                        result.isSuccess()
                    }

                    scenario to stub
                }

                scenarios.map { (scenario, stub) ->
                    val response = stub.response
                    val request = stub.request

                    // The scenario supplies the resolver and a response adapted to the
                    // expectation, and both are used for the generated pattern.
                    val (resolver, newResponse) = scenario.resolverAndResponseForExpectation(response)

                    // Example headers become exact-value patterns, so a stubbed request must carry
                    // these header values to match.
                    val headerPatternMap = request.headers.mapValues { (_, value) ->
                        ExactValuePattern(StringValue(value))
                    }

                    val headerPattern = HttpHeadersPattern(headerPatternMap, headerPatternMap)
                    // The request pattern is generated without headers, and its header pattern is
                    // then replaced with the exact one built above.
                    val newHttpRequestPattern = scenario.httpRequestPattern.generate(request.copy(headers = emptyMap()), resolver).copy(headersPattern = headerPattern)

                    // The externalised response command from the example is carried over, because
                    // the adapted response does not keep it.
                    val finalResponse = newResponse.copy(externalisedResponseCommand = response.externalisedResponseCommand)

                    val httpResponsePattern = scenario.httpResponsePattern
                    HttpStubData(
                        newHttpRequestPattern,
                        finalResponse,
                        resolver,
                        responsePattern = httpResponsePattern,
                        contractPath = feature.path,
                        feature = feature,
                        scenario = scenario,
                        originalRequest = request
                    )
                }
            }
        }

        /**
         * Converts graphql-java's result map into kotlinx JSON, recursing through nested maps and
         * lists. Nested map keys are cast to String without a check, and any value type not listed
         * throws IllegalArgumentException.
         */
        private fun toJsonObject(map: Map<String, Any?>): JsonElement {
            return buildJsonObject {
                for ((key, value) in map) {
                    when (value) {
                        is String -> put(key, JsonPrimitive(value))
                        is Number -> put(key, JsonPrimitive(value))
                        is Boolean -> put(key, JsonPrimitive(value))
                        is Map<*, *> -> put(key, toJsonObject(value as Map<String, Any?>))
                        is List<*> -> put(key, toJsonArray(value))
                        null -> put(key, JsonNull)
                        else -> throw IllegalArgumentException("Unsupported type: ${value::class}")
                    }
                }
            }
        }

        /**
         * The list counterpart of toJsonObject, with the same supported element types and the same
         * failure on anything else.
         */
        private fun toJsonArray(list: List<*>): JsonArray {
            return buildJsonArray {
                for (item in list) {
                    when (item) {
                        is String -> add(JsonPrimitive(item))
                        is Number -> add(JsonPrimitive(item))
                        is Boolean -> add(JsonPrimitive(item))
                        is Map<*, *> -> add(toJsonObject(item as Map<String, Any?>))
                        is List<*> -> add(toJsonArray(item))
                        null -> add(JsonNull)
                        else -> throw IllegalArgumentException("Unsupported type in list: ${item::class}")
                    }
                }
            }
        }

        /**
         * Only runs when the query text contains "__schema" or "__type" and returns null
         * otherwise. The schema is parsed and made executable afresh on every call.
         */
        fun executeIntrospectionQuery(schema: String, query: String): String? {
            if (!query.contains("__schema") && !query.contains("__type")) return null

            val typeRegistry = SchemaParser().parse(schema)
            val runtimeWiring = buildRuntimeWiring(typeRegistry)
            val schemaGenerator = SchemaGenerator()
            val graphQLSchema = schemaGenerator.makeExecutableSchema(typeRegistry, runtimeWiring)
            val graphQL = GraphQL.newGraphQL(graphQLSchema).build()
            val executionResult = graphQL.execute(query)

            // Data is absent when execution produced none.
            val data: JsonElement? = (executionResult.getData() as Map<String, Any?>?)?.let {  toJsonObject(it) }
            // Each error is converted through its specification map, and an empty error list
            // becomes null.
            val errors: JsonArray? = executionResult.errors.map { it.toSpecification() }.takeIf { it.isNotEmpty() }?.let { toJsonArray(it) }
            // The default Json instance skips properties still equal to their defaults, so null
            // data or errors are left out of the output, for example {"data":{...}}.
            return Json.encodeToString(GraphQLResponse(data, errors))
        }

        private fun buildRuntimeWiring(typeRegistry: TypeDefinitionRegistry): RuntimeWiring {
            val wiringBuilder = RuntimeWiring.newRuntimeWiring()

            // Built-in scalars in the registry carry no source location, so only scalars declared
            // in the schema text are wired here, each with StringCoercing.
            typeRegistry.scalars().filter { (_, scalarDefinition) -> scalarDefinition.sourceLocation != null }.forEach { (scalarName, _) ->
                wiringBuilder.scalar(GraphQLScalarType.newScalar().name(scalarName).coercing(StringCoercing()).build())
            }

            return wiringBuilder.build()
        }

        /**
         * Used as the filter for contractFilePathsFrom. It uses "or", which evaluates both
         * endsWith checks.
         */
        private fun graphqlContractPaths(contractSource: ContractSource) =
            contractSource.stubContracts.filter { contractFile ->
                contractFile.endsWith(".graphqls") or contractFile.endsWith(".graphql")
            }
    }

    /**
     * close and stop both close the wrapped HttpStub.
     */
    override fun close() = httpStub.close()

    fun stop() = httpStub.close()
}
