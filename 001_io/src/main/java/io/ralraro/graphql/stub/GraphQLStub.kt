/*
 * Runs an HTTP stub server for GraphQL contracts and adds GraphQL-specific handling on top of a
 * generic HttpStub. The internal factory parses each spec into a Feature and loads externalised
 * examples from the directories implied by each spec and from directories the caller names. It
 * turns those examples into exact-match HttpStubData, then registers an introspection handler, a
 * variable-resolving request interceptor, a sub-selection response interceptor and a multi-field
 * query handler before starting the server. Closing the wrapper writes a mock usage report from
 * the stub's recorded results and the parsed specs, then closes the HttpStub.
 */
package io.ralraro.graphql.stub

import graphql.GraphQL
import graphql.TypeResolutionEnvironment
import graphql.language.InterfaceTypeDefinition
import graphql.language.UnionTypeDefinition
import graphql.schema.GraphQLObjectType
import graphql.schema.GraphQLScalarType
import graphql.schema.TypeResolver
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import graphql.schema.idl.TypeDefinitionRegistry
import graphql.schema.idl.TypeRuntimeWiring
import io.ralraro.core.Feature
import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.core.isGraphqlFile
import io.ralraro.graphql.config.ConfigPathHolder
import io.ralraro.graphql.config.ConfigLoader
import io.ralraro.graphql.expectations.ExternalisedExample
import io.ralraro.graphql.expectations.ExternalisedExampleSet
import io.ralraro.graphql.query.GraphqlQuery
import io.ralraro.graphql.query.GraphQLSubSelection
import io.ralraro.graphql.resolver.GraphQLRequestDetails
import io.ralraro.graphql.coverage.MockReportBuilder
import io.ralraro.graphql.contract.GraphQLSpecification
import io.ralraro.graphql.fields.StringCoercing
import io.ralraro.graphql.negative.GraphQLTestResultRecord
import io.ralraro.graphql.test.generateMockUsageCtrfReport
import io.ralraro.license.core.Executor
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.mock.ScenarioStub
import io.ralraro.stub.HttpStub
import io.ralraro.stub.HttpStubData
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler
import io.ralraro.stub.RequestInterceptor
import io.ralraro.stub.ResponseInterceptor
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.implicitDirsForSpecifications
import io.ralraro.test.LegacyHttpClient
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
 * Holds the running HttpStub and the parsed specifications; the specs are used only when close
 * builds the usage report.
 */
class GraphQLStub(
    private val stub: HttpStub,
    private val specs: List<GraphQLSpecification>
) : Closeable {
    /**
     * Exposes the HttpStub's own client, so calls made through it reach this stub's server.
     */
    val client: LegacyHttpClient = stub.client

    companion object {

        /**
         * Starts a stub with no caller-supplied expectation directories; only the examples found
         * beside each spec are loaded.
         */
        @JvmStatic
        fun createGraphQLStub(
            host: String = "localhost",
            port: Int = 9000
        ): GraphQLStub {
            return createGraphQLStub(emptyList(), host, port)
        }

        /**
         * Finds contract paths through the config file and keeps only stub contracts whose path is
         * a GraphQL file (see filterStubContracts), then delegates to the internal overload.
         */
        @JvmStatic
        fun createGraphQLStub(
            expectationDirectories: List<String>,
            host: String = "localhost",
            port: Int = 9000
        ): GraphQLStub {
            // The internal overload makes the same call, so the executor is recorded before any
            // spec is parsed, whichever entry point is used.
            LicenseResolver.setCurrentExecutorIfNotSet(Executor.PROGRAMMATIC)
            val configFilePath = ConfigPathHolder.SpecFileLocator.configFilePath()
            // The ".ralraro" directory beside the config file is the working directory used for
            // resolving contract paths.
            val workingDirectory = File(configFilePath).parentFile.resolve(".ralraro").canonicalPath
            val contractPaths = contractFilePathsFrom(
                configuredSpecFilePath = configFilePath,
                workingDirectory = workingDirectory,
                filterSource = ::filterStubContracts
            )
            return createGraphQLStub(contractPaths, expectationDirectories, host, port)
        }

        /**
         * Order matters here: specs are parsed first, because loading examples needs the full
         * feature list; stub data is built before the HttpStub exists; handlers are registered
         * before the server is started.
         */
        @JvmStatic
        internal fun createGraphQLStub(
            graphqlSpecPaths: List<ContractPathData>,
            expectationDirectories: List<String>,
            host: String = "localhost",
            port: Int = 9000,
            ralraroConfig: RalraroConfig = RalraroConfig(),
        ): GraphQLStub {
            LicenseResolver.setCurrentExecutorIfNotSet(Executor.PROGRAMMATIC)
            // Each path is parsed eagerly; an exception from one unreadable or invalid file stops
            // the whole stub from being created.
            val specsList = graphqlSpecPaths.map { GraphQLSpecification.parseFile(it.path) }
            val features = specsList.map { it.toFeature() }

            // Each example set is loaded against all features, so an implicit directory can hold
            // examples for several specs. Every loaded example is counted as imported, but only
            // the ones matching this feature are kept. Example: a directory with three examples,
            // two for this spec, yields three license records and two stubs for this feature.
            val allExpectations = features.map { feature ->
                val externalExamples =
                    implicitDirsForSpecifications(File(feature.path), ralraroConfig).map { it.canonicalPath }
                        .flatMap { dir ->
                            ExternalisedExampleSet(dir, features).expectations.also { markExamplesImported(it) }
                        }

                // Separates the log output of one feature's example loading from the next.
                logger.boundary()

                feature to externalExamples.filter { feature.matchesSpecification(it.scenarioStubRef) }
                    .map { it.scenarioStubRef }
            }

            // Caller-supplied directories are loaded once and shared across all features; every
            // example here is counted as imported, matched or not.
            val manualExternalisedExpectations = expectationDirectories.flatMap {
                ExternalisedExampleSet(
                    it,
                    features
                ).expectations.also { expectations -> markExamplesImported(expectations) }
            }

            println()

            // Assigns manual examples to features by the same matchesSpecification test; an
            // example that matches two features is attached to both.
            val remainingExpectations = features.map { feature ->
                logger.boundary()

                val externalExamples =
                    manualExternalisedExpectations.filter { feature.matchesSpecification(it.scenarioStubRef) }
                        .map { it.scenarioStubRef }

                feature to externalExamples
            }

            // Manual-directory expectations come before implicit ones in the resulting list.
            val httpStubsData = (remainingExpectations + allExpectations).toHttpStubData()
            // The raw schema text is kept so the introspection handler can build an executable
            // schema from the SDL itself rather than from the parsed features.
            val rawSchemas = graphqlSpecPaths.map { GraphQLRawSchema(it.path, File(it.path).readText()) }

            // The config source is resolved from the same config file path that ConfigPathHolder
            // reports.
            val httpStub = HttpStub(
                features = features,
                httpStubData = httpStubsData,
                host = host,
                port = port,
                log = ::consoleLog,
                ralraroConfigSource = RalraroConfigSource.fromConfigFile(
                    File(ConfigPathHolder.SpecFileLocator.configFilePath()).canonicalPath
                )
            )

            // Each register call returns the same HttpStub, which lets the calls chain; the port
            // is passed on so the multi-field handler can address this stub's own URL.
            startStub(
                httpStub.registerHandlerForIntrospectionQuery(rawSchemas)
                    .registerRequestInterceptorToResolveVariablesInQuery()
                    .registerResponseInterceptorToReturnOnlySubSelectedFields()
                    .registerHandlerForMultipleQueryProcessing(port),
                host, port
            )
            return GraphQLStub(
                stub = httpStub,
                specs = specsList
            )
        }

        /**
         * Records one license utilisation per example; an empty list records nothing.
         */
        private fun markExamplesImported(it: List<ExternalisedExample>) {
            it.forEach { _ ->
                LicenseResolver.utilize(
                    LicensedProduct.ENTERPRISE,
                    RalraroFeature.EXAMPLES_IMPORTED_FROM_STUB,
                    listOf(RalraroProtocol.GRAPHQL),
                    emptySet()
                )
            }
        }

        // Combines the "data" entries and the "errors" lists of both response bodies.
        private fun HttpResponse.merge(otherResponse: HttpResponse): HttpResponse {
            // Both bodies are cast to JSON objects, so a non-object body throws
            // ClassCastException. On a key clash in "data" the other response wins, since Map plus
            // keeps the right-hand value. Example: data {a:1} merged with data {a:2,b:3} gives
            // {a:2,b:3}. Keys other than "data" and "errors" come from this response only.
            val thisBody = body as JSONObjectValue
            val dataMap = thisBody.getJSONObjectValue("data").jsonObject +
                    (otherResponse.body as JSONObjectValue).getJSONObjectValue("data").jsonObject

            val errorsA = thisBody.findFirstChildByPath("errors")?.let { (it as JSONArrayValue).list } ?: emptyList()
            val errorsB = (otherResponse.body as JSONObjectValue).findFirstChildByPath("errors")
                ?.let { (it as JSONArrayValue).list } ?: emptyList()
            val combinedErrors = errorsA + errorsB

            val mergedBody = thisBody.copy(
                jsonObject = thisBody.jsonObject +
                        buildMap<String, Value> {
                            // An empty merged map adds no "data" entry, so this body's own "data"
                            // value is kept.
                            if (dataMap.isNotEmpty()) put("data", JSONObjectValue(dataMap))
                            if (combinedErrors.isNotEmpty()) put("errors", JSONArrayValue(combinedErrors))
                        }
            )

            return this.copy(body = mergedBody)
        }

        /**
         * Moves the field named by operationName under the request's displayName. Example: data
         * {user:{id:1}} with operationName "user" and displayName "me" becomes data {me:{id:1}}.
         * If the body, "data" or that field is missing, the response is returned unchanged. Body
         * keys other than "data" and "errors" are dropped.
         */
        private fun HttpStubResponse.updateResponseWithAlias(
            reqDetails: GraphQLRequestDetails,
        ): HttpStubResponse {
            val originalBody = response.body as? JSONObjectValue ?: return this
            val data = originalBody.findFirstChildByPath("data") as? JSONObjectValue ?: return this
            val originalField =
                data.findFirstChildByPath(reqDetails.operationName) ?: return this

            val aliasedBody = originalBody.copy(
                jsonObject = buildMap<String, Value> {
                    put("data", JSONObjectValue(mapOf(reqDetails.displayName to originalField)))
                    originalBody.findFirstChildByPath("errors")?.let {
                        put("errors", it)
                    }
                }
            )

            return this.copy(response = response.copy(body = aliasedBody))
        }

        /**
         * Declines (returns null) for non-JSON bodies, bodies without a query string and
         * single-field queries, leaving those requests to other handling. Otherwise it serves one
         * request per top-level field.
         */
        private fun HttpStub.registerHandlerForMultipleQueryProcessing(httpStubPort: Int): HttpStub {

            this.registerHandler(object : RequestHandler {
                override val name = "GraphQL MultiQuery Request Handler"

                override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
                    val jsonObject = httpRequest.body as? JSONObjectValue ?: return null
                    val graphQLQuery = jsonObject.toGraphQLQuery() ?: return null
                    if (!graphQLQuery.hasMultipleFields()) return null

                    // Each per-field request goes through the stub's own serveStubResponse on
                    // localhost and is re-keyed to its alias. The responses are then merged left
                    // to right, so later fields win on clashing keys. An empty request list yields
                    // null.
                    return graphQLQuery.buildRequests(jsonObject, httpRequest).map { (reqDetails, request) ->
                        this@registerHandlerForMultipleQueryProcessing.serveStubResponse(
                            request,
                            "http://localhost:$httpStubPort",
                            "http://localhost:$httpStubPort",
                            "/graphql"
                        ).response.updateResponseWithAlias(reqDetails)
                    }.takeIf { it.isNotEmpty() }?.reduce { acc, next ->
                        acc.copy(response = acc.response.merge(next.response))
                    }

                }
            })

            return this
        }

        /**
         * Answers introspection queries by executing them against a schema built from the raw SDL,
         * bypassing the stub examples entirely.
         */
        private fun HttpStub.registerHandlerForIntrospectionQuery(graphqlSchemas: List<GraphQLRawSchema>): HttpStub {
            this.registerHandler(object : RequestHandler {
                override val name = "GraphQL Schema Query Handler"

                override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
                    val jsonObject = httpRequest.body as? JSONObjectValue ?: return null
                    val graphQLQuery = jsonObject.toGraphQLQuery() ?: return null
                    // A query without a query string is declined, as is any query that
                    // executeIntrospectionQuery rejects.
                    val introspectionQuery = graphQLQuery.queryString() ?: return null
                    // firstOrNull takes the result computed for the first schema in the list; a
                    // null result there makes the handler decline.
                    val response = graphqlSchemas.asSequence().map { schema -> matchSchemaQuery(introspectionQuery, schema) }
                        .firstOrNull() ?: return null

                    return HttpStubResponse(
                        HttpResponse(
                            200,
                            parsedJSONObject(response)
                        )
                    )
                }

                // Returns null for non-introspection queries, which makes handleRequest decline
                // the request.
                private fun matchSchemaQuery(introspectionQuery: String, schema: GraphQLRawSchema): String? {
                    return executeIntrospectionQuery(schema.content, introspectionQuery)
                }
            })

            return this
        }

        /**
         * Rewrites the request's "query" with variables substituted in, so example matching sees
         * literal values. A missing or non-object "variables" entry is treated as an empty map, so
         * buildQuery still runs. Because toGraphQLQuery strips "__typename", the rewritten query
         * never contains it.
         */
        private fun HttpStub.registerRequestInterceptorToResolveVariablesInQuery(): HttpStub {
            this.registerRequestInterceptor(object : RequestInterceptor {
                override val name: String = "graphql_request_variable_resolver"

                override fun interceptRequest(httpRequest: HttpRequest): HttpRequest {
                    val body = httpRequest.body as? JSONObjectValue ?: return httpRequest
                    val variables = body.findFirstChildByPath("variables") as? JSONObjectValue ?: JSONObjectValue()
                    val query = body.toGraphQLQuery() ?: return httpRequest
                    val queryTemplate = StringValue(query.buildQuery(variables.jsonObject))

                    // Only the "query" key is replaced; "variables", "operationName" and any other
                    // body keys pass through unchanged.
                    return httpRequest.copy(body = JSONObjectValue(body.jsonObject + ("query" to queryTemplate)))
                }
            })

            return this
        }

        /**
         * Trims stubbed responses down to the fields the request actually selected.
         */
        private fun HttpStub.registerResponseInterceptorToReturnOnlySubSelectedFields(): HttpStub {
            this.registerResponseInterceptor(object : ResponseInterceptor {
                override val name: String = "graphql_response_subselected_field_selector"

                override fun interceptResponse(
                    httpRequest: HttpRequest,
                    httpResponse: HttpResponse
                ): HttpResponse {

                    val body = httpResponse.body as? JSONObjectValue ?: return httpResponse
                    // Introspection results are returned as they are, since they come from
                    // graphql-java execution and are not shaped by any example.
                    if (body.findFirstChildByPath("data.__schema") != null) return httpResponse
                    val requestBody = httpRequest.body as? JSONObjectValue ?: return httpResponse
                    val graphQLQuery = requestBody.toGraphQLQuery() ?: return httpResponse
                    val subSelection = GraphQLSubSelection(graphQLQuery, httpResponse)

                    try {
                        // For multi-field queries each field's sub-response is built separately
                        // and merged. The top-level "errors" of the original response are then
                        // merged back in through a body whose "data" is empty, which leaves the
                        // merged data untouched.
                        if (graphQLQuery.hasMultipleFields()) {
                            val responses = subSelection.subResponses()
                            if (responses.isEmpty()) return httpResponse
                            // The fold is seeded with the first sub-response and merges the rest, so
                            // merging needs at least one element. The isEmpty check above covers the
                            // empty case.
                            val merged = responses.drop(1).fold(responses.first()) { acc, next -> acc.merge(next) }
                            val errors = (httpResponse.body as? JSONObjectValue)?.findFirstChildByPath("errors")
                            return if (errors != null) {
                                merged.merge(
                                    HttpResponse(
                                        body = JSONObjectValue(
                                            mapOf(
                                                "data" to JSONObjectValue(),
                                                "errors" to errors
                                            )
                                        )
                                    )
                                )
                            } else merged
                        } else {
                            // Single-field queries just swap in the sub-selected body; status and
                            // headers are kept.
                            return httpResponse.copy(body = subSelection.selectedBody())
                        }
                    } catch (e: Exception) {
                        // Any failure during selection is rethrown as a plain Exception that
                        // carries only the original message, prefixed for the client.
                        throw Exception("An exception occurred while serving the request:${System.lineSeparator()}${e.message}")
                    }
                }
            })

            return this
        }

        /**
         * Returns null when "query" is absent or not a string. Every "__typename" substring is
         * removed before parsing. Example: "{ user { __typename id } }" becomes "{ user {  id }
         * }".
         */
        private fun JSONObjectValue.toGraphQLQuery(): GraphqlQuery? {
            return (this.findFirstChildByPath("query") as? StringValue)?.string?.replace(
                "__typename",
                ""
            )?.let { query ->
                GraphqlQuery(query)
            }
        }

        /**
         * Pairs each example with the first scenario whose request body pattern matches the
         * example body. first throws NoSuchElementException if no scenario matches.
         */
        private fun List<Pair<Feature, List<ScenarioStub>>>.toHttpStubData(): List<HttpStubData> {
            return this.flatMap { (feature: Feature, scenarioStubs: List<ScenarioStub>) ->
                scenarioStubs.map { stub ->
                    val scenario = feature.scenarios.first { scenario ->
                        scenario.httpRequestPattern.body.matches(stub.request.body, scenario.resolver).isSuccess()
                    }

                    scenario to stub
                }.map { (scenario, stub) ->
                    val response = stub.response
                    val httpRequest = stub.request

                    val (newResolver, httpResponse) =
                        scenario.resolverAndResponseForExpectation(response)

                    // Every header from the example becomes an exact-value pattern, and the same
                    // map is passed as both arguments of HttpHeadersPattern.
                    val headerPatterns = httpRequest.headers.mapValues { ExactValuePattern(StringValue(it.value)) }
                    val headersPattern = HttpHeadersPattern(headerPatterns, headerPatterns)

                    // The request pattern is generated without headers, then its header pattern is
                    // replaced by the exact one built above.
                    val requestPattern = scenario.httpRequestPattern.generateExactHttpRequestPatternFrom(
                        httpRequest.copy(headers = emptyMap()),
                        newResolver
                    ).copy(
                        headersPattern = headersPattern
                    )

                    // The externalised response command is copied from the example, because the
                    // response derived from the scenario does not carry it.
                    HttpStubData(
                        requestType = requestPattern,
                        response = httpResponse.copy(externalisedResponseCommand = response.externalisedResponseCommand),
                        resolver = newResolver,
                        responsePattern = scenario.httpResponsePattern,
                        contractPath = feature.path,
                        feature = feature,
                        scenario = scenario,
                        originalRequest = httpRequest,
                        originalStubRequestResponse = stub
                    )
                }

            }
        }

        /**
         * Converts graphql-java's untyped result map into kotlinx JSON recursively. Nested maps
         * are assumed to have String keys; any value type not listed throws
         * IllegalArgumentException.
         */
        private fun toJsonObject(map: Map<String, Any?>): JsonElement = buildJsonObject {
            map.forEach { (key, value) ->
                when (value) {
                    is String -> put(key, JsonPrimitive(value))
                    is Number -> put(key, JsonPrimitive(value))
                    is Boolean -> put(key, JsonPrimitive(value))
                    is Map<*, *> -> put(key, toJsonObject(value as Map<String, Any?>))
                    is List<*> -> put(key, toJsonArray(value))
                    // Null values are kept as explicit JSON nulls, so such keys still appear in
                    // the output.
                    null -> put(key, JsonNull)
                    else -> throw IllegalArgumentException("Unsupported type: ${value::class}")
                }
            }
        }

        /**
         * The list counterpart of toJsonObject, with the same supported types and the same failure
         * on anything else.
         */
        private fun toJsonArray(list: List<*>): JsonArray = buildJsonArray {
            list.forEach { item ->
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

        /**
         * Parses the SDL, builds and executes an executable schema, and serialises the data and
         * errors as a GraphQLResponse JSON string. The errors list is passed as null when there
         * are no errors.
         */
        fun executeIntrospectionQuery(
            graphqlsContent: String,
            introspectionQuery: String
        ): String? {

            // A plain substring test. Example: "{ __type(name: \"User\") { name } }" passes, while
            // "{ user { id } }" returns null without parsing the schema.
            if (!introspectionQuery.contains("__schema") && !introspectionQuery.contains("__type")) return null
            // The schema is parsed and built again on every call, since nothing here caches it.
            val typeDefRegistry = SchemaParser().parse(graphqlsContent)
            val runtimeWiring = typeDefRegistry.buildRuntimeWiring()

            return typeDefRegistry.let {
                GraphQL.newGraphQL(SchemaGenerator().makeExecutableSchema(it, runtimeWiring)).build()
            }.execute(introspectionQuery).let { result ->
                GraphQLResponse(
                    data = result.getData<Map<String, Any>?>()?.let { toJsonObject(it) },
                    errors = result.errors.map { it.toSpecification() }
                        .takeIf { it.isNotEmpty() }
                        ?.let { toJsonArray(it) }
                ).let { Json.encodeToString(it) }
            }
        }

        /**
         * Wires scalars and abstract types so that makeExecutableSchema accepts the SDL without
         * any data fetchers.
         */
        private fun TypeDefinitionRegistry.buildRuntimeWiring(): RuntimeWiring =
            RuntimeWiring.newRuntimeWiring().apply {
                // Only scalars declared in the schema source get a coercing wired in.
                scalars().filter { it.value.sourceLocation != null }.forEach {
                    scalar(GraphQLScalarType.newScalar().name(it.key).coercing(StringCoercing()).build())
                }
                // One resolver serves both interfaces and unions; it runs only if execution has to
                // resolve a concrete object type.
                val interfaceResolver = TypeResolver { resolveObjectType(it) }
                val interfaceTypeNames = getTypes(InterfaceTypeDefinition::class.java)
                    .map { it.name }
                    .toSet()
                val unionTypeNames = getTypes(UnionTypeDefinition::class.java)
                    .map { it.name }
                    .toSet()

                interfaceTypeNames.forEach { type(it) { builder -> builder.withInterfaceResolver(interfaceResolver) } }
                unionTypeNames.forEach { type(it) { builder -> builder.withUnionResolver(interfaceResolver) } }

            }.build()

        /**
         * Keeps only stub contracts whose path passes isGraphqlFile.
         */
        private fun filterStubContracts(source: ContractSource): List<ContractSourceEntry> = source.stubContracts.filter { it.path.isGraphqlFile() }
        /**
         * Picks the GraphQL object type whose name equals the Java simple class name of the
         * resolved object. Example: an object of class User maps to type "User". It throws if the
         * object is null or the schema has no such type.
         */
        private fun resolveObjectType(env: TypeResolutionEnvironment?): GraphQLObjectType {
            val instance: Any = env?.getObject<Any>() ?: throw RuntimeException("Null object in type resolver")
            val typeName = instance.javaClass.simpleName
            return env.schema.getObjectType(typeName)
                ?: throw RuntimeException("No GraphQL type '$typeName' for object: $instance")
        }

        /**
         * Sets the type resolver; withUnionResolver does exactly the same.
         */
        private fun TypeRuntimeWiring.Builder.withInterfaceResolver(resolver: TypeResolver): TypeRuntimeWiring.Builder =
            typeResolver(resolver)

        private fun TypeRuntimeWiring.Builder.withUnionResolver(resolver: TypeResolver): TypeRuntimeWiring.Builder =
            typeResolver(resolver)
    }

    /**
     * Builds the report from the stub's recorded CTRF results and the parsed specs, writes it
     * under the configured GraphQL report directory in "stub", and only then closes the HttpStub.
     */
    override fun close() {
        val report = MockReportBuilder(ConfigLoader.loadRalraroConfig())
            .also { it.addTestResults(GraphQLTestResultRecord.toRecords(stub.ctrfTestResultRecords())) }
            .also { it.addSpecifications(specs) }
            .buildReport()
        val reportDir = ConfigLoader.graphqlReportDir(ConfigLoader.loadRalraroConfig()).resolve("stub")
        generateMockUsageCtrfReport(reportDir, report)
        stub.close()
    }

    /**
     * Returns the host and port pairs that the underlying HttpStub reports as bound.
     */
    fun getServerBinds(): Set<Pair<String, Int>> = stub.serverBinds
    /**
     * Closes the HttpStub directly, so unlike close no usage report is written.
     */
    fun stop() = stub.close()

}
