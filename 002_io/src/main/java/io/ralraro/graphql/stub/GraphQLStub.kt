/*
 * Builds an HTTP stub server that answers GraphQL requests from .graphqls or .graphql
 * specifications and example stubs, and wraps it so that closing it also writes a CTRF report. The
 * factory parses each specification into a Feature and gathers examples from directories beside
 * each specification and from caller-given directories. It keeps only the examples a specification
 * matches, turns them into HttpStubData and starts an HttpStub. It then registers, in order: an
 * introspection handler, a request interceptor that inlines variables, a response interceptor that
 * trims replies to the selected fields, a handler that splits multi-selection queries and merges
 * their replies, and a base URL handler.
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
import io.ralraro.graphql.config.GraphQLConfig
import io.ralraro.graphql.contract.GraphQLContract
import io.ralraro.graphql.errors.ExternalisedExampleLoader
import io.ralraro.graphql.fieldmatch.GraphQLStringCoercing
import io.ralraro.graphql.query.GraphQLQuery
import io.ralraro.graphql.query.GraphQLResponseFilter
import io.ralraro.graphql.query2.GraphQLRequestDetails
import io.ralraro.graphql.report2.GraphQLTestResultRecord
import io.ralraro.graphql.test.generateCtrfReport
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

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Every member delegates to the one wrapped HttpStub, so client, close and stop all act on the
 * same server.
 */
class GraphQLStub(private val stub: HttpStub) : Closeable {
    val client: LegacyHttpClient = stub.client

    override fun close() {
        // Test result records are read and the report is written before stub.close() runs; the
        // report directory is relative to the working directory.
        generateCtrfReport(GraphQLTestResultRecord.fromTestResultRecords(stub.ctrfTestResultRecords()), "build/reports/ralraro/graphQL/stub")
        stub.close()
    }

    /**
     * Closes the server without writing a report, unlike close().
     */
    fun stop() {
        stub.close()
    }

    companion object {
        @JvmStatic
        fun createGraphQLStub(host: String = "localhost", port: Int = 9000): GraphQLStub {
            // With no expectation directories, only examples found in the implicit directories
            // beside each specification are served.
            return createGraphQLStub(emptyList(), host, port)
        }

        @JvmStatic
        fun createGraphQLStub(expectationDirectories: List<String>, host: String = "localhost", port: Int = 9000): GraphQLStub {
            val configFile = GraphQLConfig.resolveConfigFileName()
            // Specifications are resolved relative to a ".ralraro" directory beside the config
            // file. The config file must therefore have a parent directory.
            val specsDir = File(configFile).parentFile.resolve(".ralraro").canonicalPath
            // The lambda narrows the configured stub contracts to those whose path ends in
            // .graphqls or .graphql.
            val graphqlPaths = contractFilePathsFrom(configFile, specsDir) { filterGraphQLContracts(it) }
            return createGraphQLStub(graphqlPaths, expectationDirectories, host, port)
        }

        @JvmStatic
        internal fun createGraphQLStub(
            graphqlSpecPaths: List<ContractPathData>,
            expectationDirectories: List<String>,
            host: String = "localhost",
            port: Int = 9000
        ): GraphQLStub {
            // The full specFeatures list is handed to every ExternalisedExampleLoader, and each
            // entry keeps the order of graphqlSpecPaths.
            val specFeatures = graphqlSpecPaths
                .map { GraphQLContract.parseFile(it.path).toFeature() }
            // Examples from a specification's implicit directories are kept for that specification
            // only when it matches them, so an example in the same directory that fits a different
            // specification is dropped here.
            val implicitStubs = specFeatures.map { contract ->
                val implicitDirs = implicitDirsForSpecifications(File(contract.path)).map { it.canonicalPath }
                val examples = implicitDirs.flatMap { ExternalisedExampleLoader(it, specFeatures).examples }
                logger.newLine()

                contract to examples.filter { contract.matchesSpecification(it.scenarioStub) }.map { it.scenarioStub }
            }
            // Expectation examples are loaded once from all directories, then offered to every
            // specification; an example that matches two specifications is stubbed under both.
            val expectationExamples = expectationDirectories.flatMap { exampleDir -> ExternalisedExampleLoader(exampleDir, specFeatures).examples }
            println()

            val expectationStubs = specFeatures.map {
                logger.newLine()
                it to expectationExamples.filter { expectation -> it.matchesSpecification(expectation.scenarioStub) }
                    .map { expectation -> expectation.scenarioStub }
            }

            // Expectation stubs are placed ahead of implicit stubs in the resulting HttpStubData
            // list.
            val stubData = buildStubData(expectationStubs + implicitStubs)
            // Raw schema text is read from disk again for introspection, one entry per
            // specification path in the same order.
            val graphqlSchemas = graphqlSpecPaths.map { graphqlSpecPath ->
                GraphQLRawSchema(graphqlSpecPath.path, File(graphqlSpecPath.path).readText())
            }
            val stub = HttpStub(
                specFeatures,
                stubData,
                host,
                port,
                { logger.log(it) },
                ralraroConfigSource = RalraroConfigSource.fromPath(File(GraphQLConfig.resolveConfigFileName()).canonicalPath)
            )
            // Each register function returns the stub it was given, so this chain registers
            // everything on one HttpStub in the order written and ends with the base URL handler.
            stub.let { httpStub ->
                registerHandlerForIntrospectionQuery(httpStub, graphqlSchemas)
            }.let { stubToResolveVariablesInQuery ->
                registerRequestInterceptorToResolveVariablesInQuery(stubToResolveVariablesInQuery)
            }.let { stubToReturnSubSelectionOfResponse ->
                registerResponseInterceptorToReturnOnlySubSelectedFields(stubToReturnSubSelectionOfResponse)
            }.let { stubToReplaceAliasWithOperationName ->
                registerHandlerForMultipleQueryProcessing(stubToReplaceAliasWithOperationName, port)
            }.registerBaseUrlHandler(host, port)

            return GraphQLStub(stub)
        }

        /**
         * Unions the data objects, with keys from otherResponse replacing equal keys, and
         * concatenates the errors arrays; status and headers come from the first response.
         * Example: {"data":{"a":1}} merged with {"data":{"b":2},"errors":[e]} gives
         * {"data":{"a":1,"b":2},"errors":[e]}. Both bodies must be JSON objects, or the casts
         * throw.
         */
        private fun merge(response: HttpResponse, otherResponse: HttpResponse): HttpResponse {
            val responseBody = response.body as JSONObjectValue
            val mergedResponseData = responseBody.getJSONObjectValue("data")
                .jsonObject + ((otherResponse.body as JSONObjectValue).getJSONObjectValue("data").jsonObject)

            // An errors entry that is present but not a JSON array makes this cast throw.
            val currentErrors =
                responseBody.findFirstChildByPath("errors")?.let { (it as JSONArrayValue).list } ?: emptyList()
            val additionalErrors =
                (otherResponse.body as JSONObjectValue).findFirstChildByPath("errors")
                    ?.let { (it as JSONArrayValue).list } ?: emptyList()
            val combinedErrors = currentErrors + additionalErrors
            // A key is written only when its merged content is non-empty; otherwise the key
            // already in the first body is left untouched.
            val dataObject = if (mergedResponseData.isNotEmpty()) mapOf("data" to JSONObjectValue(mergedResponseData)) else emptyMap()
            val errors = if (combinedErrors.isNotEmpty()) mapOf("errors" to JSONArrayValue(combinedErrors)) else emptyMap()
            val updatedBody = responseBody.copy(jsonObject = responseBody.jsonObject + (dataObject + errors))
            return response.copy(body = updatedBody)
        }

        /**
         * Renames the operation's field under data to the key given by reqDetails.displayName().
         * Example: data {"findUser":{…}} with display name "u" becomes data {"u":{…}}. Returns the
         * response unchanged when the body or data is not a JSON object or the field is absent.
         */
        private fun updateResponseWithAlias(stubResponse: HttpStubResponse, reqDetails: GraphQLRequestDetails): HttpStubResponse {
            val body = stubResponse.response.body
            if (body !is JSONObjectValue) return stubResponse

            val data = body.findFirstChildByPath("data")
            if (data !is JSONObjectValue) return stubResponse

            val fieldValue = data.findFirstChildByPath(reqDetails.operationName) ?: return stubResponse
            val aliasFieldMap = mapOf(reqDetails.displayName() to fieldValue)
            val errors = body.findFirstChildByPath("errors")
            val dataObject = mapOf("data" to JSONObjectValue(aliasFieldMap))
            val errorsList = if (errors != null) mapOf("errors" to errors) else emptyMap()
            // The new body holds only data and errors; any other top-level keys are dropped, and
            // so are other fields under data.
            val updatedBody = body.copy(jsonObject = dataObject + errorsList)
            return stubResponse.copy(response = stubResponse.response.copy(body = updatedBody))
        }

        // Serves each top-level selection as its own request and merges the responses into one
        private fun registerHandlerForMultipleQueryProcessing(stub: HttpStub, httpStubPort: Int): HttpStub {
            stub.registerHandler(object : RequestHandler {
                override val name: String
                    get() = "GraphQL MultiQuery Request Handler"

                override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
                    val requestBodyJson = httpRequest.body as? JSONObjectValue ?: return null
                    val graphQLQuery = parseGraphQLQuery(requestBodyJson) ?: return null
                    // Queries with a single top-level selection return null from this handler.
                    if (!graphQLQuery.hasMultipleSelections) return null

                    // buildRequests yields one request per top-level selection. Each is served
                    // separately, renamed to its alias, and the replies are reduced left to right
                    // with merge, so the first reply's status and headers survive. An empty list
                    // yields null.
                    return graphQLQuery.buildRequests(requestBodyJson, httpRequest).map { (reqDetails, queryRequest) ->
                        val baseUrl = "http://localhost:$httpStubPort"
                        val response = stub.serveStubResponse(queryRequest, baseUrl, baseUrl, "/graphql")
                        updateResponseWithAlias(response, reqDetails)
                    }.takeIf { it.isNotEmpty() }?.reduce { acc, stubResponse -> acc.copy(response = merge(acc.response, stubResponse.response)) }
                }
            })
            return stub
        }

        private fun registerHandlerForIntrospectionQuery(stub: HttpStub, graphqlSchemas: List<GraphQLRawSchema>): HttpStub {
            stub.registerHandler(object : RequestHandler {
                override val name: String
                    get() = "GraphQL Schema Query Handler"

                override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
                    val body = httpRequest.body as? JSONObjectValue ?: return null
                    val graphQLQuery = parseGraphQLQuery(body) ?: return null
                    val query = graphQLQuery.query ?: return null
                    // firstOrNull takes the first mapped value even when it is null, so only the
                    // first schema is queried. A query lacking __schema and __type, or an empty
                    // schema list, returns null.
                    val introspectionResult = graphqlSchemas.asSequence().map { rawSchema ->
                        executeIntrospectionQuery(rawSchema.content, query)
                    }.firstOrNull() ?: return null
                    // Always status 200, even when the introspection result carries errors.
                    return HttpStubResponse(
                        HttpResponse(
                            200,
                            parsedJSONObject(introspectionResult)
                        )
                    )
                }
            })
            return stub
        }


        private fun registerRequestInterceptorToResolveVariablesInQuery(stub: HttpStub): HttpStub {
            stub.registerRequestInterceptor(object : RequestInterceptor {
                override fun interceptRequest(httpRequest: HttpRequest): HttpRequest {
                    val requestBodyJson = httpRequest.body as? JSONObjectValue ?: return httpRequest
                    // A missing or non-object variables entry is treated as an empty object, so
                    // buildQuery gets no substitutions.
                    val variables =
                        requestBodyJson.findFirstChildByPath("variables") as? JSONObjectValue ?: JSONObjectValue()
                    // A request without a string query is passed through unchanged.
                    val graphQLQuery = parseGraphQLQuery(requestBodyJson) ?: return httpRequest
                    val modifiedQuery = StringValue(graphQLQuery.buildQuery(variables.jsonObject))
                    // Only the query key is replaced. variables and any other keys stay, and the
                    // rewritten query has __typename removed by parseGraphQLQuery.
                    val requestBodyWithResolvedQuery = JSONObjectValue(requestBodyJson.jsonObject + ("query" to modifiedQuery))
                    return httpRequest.copy(body = requestBodyWithResolvedQuery)
                }
            })
            return stub
        }

        private fun registerResponseInterceptorToReturnOnlySubSelectedFields(stub: HttpStub): HttpStub {
            stub.registerResponseInterceptor(object : ResponseInterceptor {
                override fun interceptResponse(httpRequest: HttpRequest, httpResponse: HttpResponse): HttpResponse {
                    val responseBodyJson = httpResponse.body as? JSONObjectValue ?: return httpResponse
                    // A body with data.__schema is an introspection reply, which is returned
                    // untouched instead of being filtered against the query.
                    val schema = responseBodyJson.findFirstChildByPath("data.__schema")

                    if (schema != null) return httpResponse

                    val requestBodyJson = httpRequest.body as? JSONObjectValue ?: return httpResponse
                    val graphQLQuery = parseGraphQLQuery(requestBodyJson) ?: return httpResponse

                    val filter = GraphQLResponseFilter(graphQLQuery, httpResponse)
                    return try {
                        // For several selections the reply is split into one response per
                        // selection and merged back. The original errors are then appended through
                        // an errors-only response with empty data, so merge adds the errors
                        // without changing the fields.
                        if (graphQLQuery.hasMultipleSelections) {
                            val splitResponses = filter.splitResponses()
                            // An empty split returns the unfiltered response.
                            if (splitResponses.isEmpty()) return httpResponse
                            // The fold is seeded with the first element and merges the rest into it.
                            val response = splitResponses.drop(1).fold(splitResponses.first()) { acc, resp -> merge(acc, resp) }

                            val responseValueBody = httpResponse.body as? JSONObjectValue
                            if (responseValueBody == null) return response
                            val errors = responseValueBody.findFirstChildByPath("errors")
                            if (errors == null) return response

                            // The empty data object means merge adds no fields; errors must be a
                            // JSON array for merge's cast to succeed.
                            val errorResponse = HttpResponse(body = JSONObjectValue(mapOf("data" to JSONObjectValue(), "errors" to errors)))
                            merge(response, errorResponse)

                        } else {
                            // With a single selection, the body is replaced by the fields the
                            // query selected.
                            httpResponse.copy(body = filter.extractSelection())
                        }
                    } catch (e: Exception) {
                        // Any failure is rethrown as a plain Exception that carries only the
                        // original message under a fixed prefix; the original exception is not
                        // attached as a cause.
                        throw Exception("An exception occurred while serving the request:${System.lineSeparator()}${e.message}")
                    }
                }
            })
            return stub
        }

        // __typename selections are stripped before the query is parsed
        internal fun parseGraphQLQuery(requestBodyJsonObject: JSONObjectValue): GraphQLQuery? {
            // Returns null when query is absent or not a string.
            val queryValue = requestBodyJsonObject.findFirstChildByPath("query") as? StringValue ?: return null
            val query = queryValue.string
            // Every occurrence of the text __typename is removed, wherever it appears. Example: "{
            // user { __typename id } }" becomes "{ user {  id } }".
            return GraphQLQuery(query.replace("__typename", ""))
        }

        /**
         * Pairs each example with the first scenario of its feature whose request body pattern
         * matches the example's body. first throws NoSuchElementException when no scenario
         * matches.
         */
        private fun buildStubData(featureStubs: List<Pair<Feature, List<ScenarioStub>>>): List<HttpStubData> {
            return featureStubs.flatMap { (feature, stubs) ->
                stubs.map { stub ->
                    stub to feature.scenarios.first {
                        val bodyPatternDetails = it.httpRequestPattern.body
                        bodyPatternDetails.matches(stub.request.body, it.resolver).isSuccess()
                    }
                }.map { (stub, scenario) ->
                    val stubResponse = stub.response
                    val stubRequest = stub.request

                    // The scenario supplies both the resolver and the response generated for this
                    // example's response.
                    val (resolver, response) = scenario.resolverAndResponseForExpectation(stubResponse)
                    // Each example header becomes an exact-value pattern, and the same map is
                    // passed as both HttpHeadersPattern arguments.
                    val headersPattern = stubRequest.headers.mapValues {
                        ExactValuePattern(StringValue(it.value))
                    }.let {
                        HttpHeadersPattern(it, it)
                    }
                    // The request is generated with headers emptied, so the header patterns come
                    // only from the exact-value map built above.
                    val requestPattern = scenario.httpRequestPattern.generate(stubRequest.copy(headers = emptyMap()), resolver).copy(headersPattern = headersPattern)
                    // Carries the example's externalisedResponseCommand onto the generated
                    // response.
                    val httpStubResponse = response.copy(externalisedResponseCommand = stubResponse.externalisedResponseCommand)
                    HttpStubData(
                        requestType = requestPattern,
                        response = httpStubResponse,
                        resolver = resolver,
                        delayInMilliseconds = stub.delayInMilliseconds,
                        originalResponsePattern = scenario.httpResponsePattern,
                        contractPath = feature.path,
                        feature = feature,
                        scenario = scenario,
                        originalRequest = stubRequest
                    )
                }
            }
        }

        /**
         * Converts graphql-java result maps to kotlinx JSON, recursing into nested maps and lists.
         * Nested maps are cast unchecked to string keys. Any value other than String, Number,
         * Boolean, Map, List or null throws IllegalArgumentException. Example: {"a":[1,null]}
         * becomes {"a":[1,null]}.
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
         * Converts lists with the same type rules as toJsonObject, recursing into nested maps and
         * lists.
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

        fun executeIntrospectionQuery(graphqlsContent: String, introspectionQuery: String): String? {
            // Plain text check: the words may appear anywhere in the query, including comments or
            // strings.
            if (!introspectionQuery.contains("__schema") && !introspectionQuery.contains("__type")) return null

            // The schema is parsed and made executable on every call. Invalid schema text throws
            // from SchemaParser or SchemaGenerator.
            val typeDefinitions = SchemaParser().parse(graphqlsContent)
            val schema = SchemaGenerator().makeExecutableSchema(typeDefinitions, buildRuntimeWiring(typeDefinitions))
            val executionResult = GraphQL.newGraphQL(schema).build().execute(introspectionQuery)
            // Data is null when execution produced none. Errors become specification maps and are
            // included only when there is at least one.
            val data = executionResult.getData<MutableMap<String, Any>?>()?.let { toJsonObject(it) }
            val errors = executionResult.errors.map { it.toSpecification() }.takeIf { it.isNotEmpty() }?.let { toJsonArray(it) }
            val graphQLResponse = GraphQLResponse(data = data, errors = errors)
            return Json.encodeToString(GraphQLResponse.serializer(), graphQLResponse)
        }

        /**
         * Builds wiring that makes every custom scalar and every interface and union in the
         * registry executable for introspection.
         */
        private fun buildRuntimeWiring(registry: TypeDefinitionRegistry): RuntimeWiring {
            val runtimeWiringBuilder = RuntimeWiring.newRuntimeWiring()

            // only scalars declared in the schema source; built-in ones carry no source location
            val customScalarNames = registry.scalars().filterValues {
                it.sourceLocation != null
            }.keys

            customScalarNames.forEach {
                // Each declared scalar is wired with GraphQLStringCoercing.
                val customScalar = GraphQLScalarType.newScalar()
                    .name(it)
                    .coercing(GraphQLStringCoercing())
                    .build()

                runtimeWiringBuilder.scalar(customScalar)
            }

            // Picks the GraphQL object type whose name equals the source object's Java simple
            // class name. Example: an instance of class Dog resolves to type Dog. Throws
            // RuntimeException when the object is null or no type has that name.
            fun resolveObjectType(resolutionEnvironment: TypeResolutionEnvironment?): GraphQLObjectType {
                val sourceObject = resolutionEnvironment?.getObject<Any>()
                    ?: throw RuntimeException("Null object in type resolver")

                val className = sourceObject.javaClass.simpleName

                val objectType = resolutionEnvironment.schema?.getObjectType(className)

                return objectType ?: throw RuntimeException("No GraphQL type '$className' for object: $sourceObject")
            }

            // One resolver instance is shared by every interface and union.
            val typeResolver = TypeResolver(::resolveObjectType)

            // The executable schema needs a type resolver for each interface and union type, so
            // each one gets the shared resolver.
            val interfaceNames = registry.getTypes(InterfaceTypeDefinition::class.java).map { it.name }.toSet()
            interfaceNames.forEach {
                runtimeWiringBuilder.type(it) { useTypeResolver(typeResolver, it) }
            }

            val unionNames = registry.getTypes(UnionTypeDefinition::class.java).map { it.name }.toSet()
            unionNames.forEach {
                runtimeWiringBuilder.type(it) { useTypeResolver(typeResolver, it) }
            }

            return runtimeWiringBuilder.build()
        }

        private fun filterGraphQLContracts(contractSource: ContractSource): List<ContractSourceEntry> {
            // Keeps only stub contracts, by file extension, in their original order.
            return contractSource.stubContracts.filter { it.path.endsWith(".graphqls") || it.path.endsWith(".graphql") }
        }

        /**
         * Lets the type wiring lambdas attach the shared resolver through one call.
         */
        private fun useTypeResolver(resolver: TypeResolver, builder: TypeRuntimeWiring.Builder): TypeRuntimeWiring.Builder {
            return builder.typeResolver(resolver)
        }
    }
}
