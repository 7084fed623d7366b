/*
 * Holds one GraphQL request/response example and turns it into other forms: a JSON stub-style
 * object, an HttpResponse, or an operation identifier. The companion loads examples from files by
 * extension, sending markdown files to GraphQLExampleParser and YAML files through a raw bean that
 * SnakeYAML fills. The operation name is the key for the response data under "data" in both toJSON
 * and toResponse.
 */
package io.ralraro.graphql.examples

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.examplefile.GraphQLExampleParser
import io.ralraro.graphql.query.GraphQLOperationIdentifier
import io.ralraro.graphql.response.GraphQLRequestDetails
import org.yaml.snakeyaml.Yaml
import java.io.File

data class GraphQLExample(
    val title: String,
    val operationType: String,
    val operationName: String,
    val request: String,
    val response: String,
    val requestHeaders: Map<String, String> = emptyMap(),
) {
    private fun toStringValue(value: String) = StringValue(value)

    /**
     * Only the platform line separator is replaced, then space runs are collapsed; on Unix "query
     * {\n  user }" becomes "query { user }".
     */
    val printableRequest: String = request.replace(System.lineSeparator(), " ").replace(" +".toRegex(), " ")

    /**
     * With a null pattern the "http-response" gets only status 200; with a pattern the response
     * text is parsed and nested as body.data.<operationName>. A "headers" key is added only when
     * request headers exist.
     */
    fun toJSON(pattern: Pattern?, resolver: Resolver): JSONObjectValue {
        val responsePatternEntry = if(pattern == null) emptyMap() else mapOf(
            "body" to JSONObjectValue(mapOf(
                "data" to JSONObjectValue(
                    mapOf(operationName to pattern.parse(response, resolver))
                )
            ))
        )

        val requestHeaders = if(this.requestHeaders.isEmpty()) emptyMap() else mapOf(
            "headers" to JSONObjectValue(this.requestHeaders.mapValues { StringValue(it.value) })
        )
        return JSONObjectValue(mapOf(
            "name" to toStringValue(title),
            "http-request" to JSONObjectValue(mapOf(
                "method" to toStringValue("POST"),
                "path" to toStringValue("/graphql"),
                "body" to JSONObjectValue(mapOf(
                    "query" to toStringValue(printableRequest)
                ))
            ) + requestHeaders),
            "http-response" to JSONObjectValue(mapOf(
                "status" to NumberValue(200)
            ) + responsePatternEntry)
        ))
    }

    /**
     * Returns the parsed response without the data/operationName wrapping that toJSON adds.
     */
    internal fun parsedResponseBody(pattern: Pattern, resolver: Resolver): Value = pattern.parse(response, resolver)

    fun toResponse(): HttpResponse? {
        return when {
            // A blank response yields null; otherwise parsedValue reads the text without any
            // pattern.
            response.isBlank() -> null
            else -> HttpResponse(
                status = 200,
                body = JSONObjectValue(
                    mapOf("data" to JSONObjectValue(
                        mapOf(operationName to parsedValue(response))
                    ))
                )
            )
        }
    }

    fun toGraphQLOperationIdentifier(): GraphQLOperationIdentifier {
        return GraphQLOperationIdentifier(
            operationName = operationName, operationType = operationType
        )
    }

    companion object {
        private val supportedExtensions = listOf("md", "yml", "yaml")
        /**
         * File.extension is compared exactly, so "MD" or "YML" fall through and throw.
         */
        fun parseExample(file: File): GraphQLExample {
            return when(file.extension) {
                "md" -> GraphQLExampleParser.parseFile(file)
                "yml", "yaml" -> {
                    parseYamlExample(file)
                }
                else -> {
                    throw Exception("Can't parse example file ${file.path}, extension ${file.extension} not recognized")
                }
            }
        }

        /**
         * Every field has a default, so keys missing from the YAML leave empty headers, an empty
         * body or a null response.
         */
        data class RawYAMLRequest(
            @JsonProperty("httpHeaders") var httpHeaders: Map<String, String> = emptyMap(),
            @JsonProperty("body") var body: String = ""
        )

        data class RawYAMLExample(
            @JsonProperty("request") var request: RawYAMLRequest = RawYAMLRequest(),
            @JsonProperty("response") var response: Any? = null
        )

        private fun parseYamlExample(file: File): GraphQLExample {
            val rawExample = Yaml().loadAs(file.readText(), RawYAMLExample::class.java)
            val title = file.nameWithoutExtension
            /**
             * The untrimmed body is parsed for operation type and name, while the trimmed body is
             * what gets stored.
             */
            val requestDetails = GraphQLRequestDetails.factory.parse(rawExample.request.body)

            return GraphQLExample(title, requestDetails.operationType, requestDetails.operationName, rawExample.request.body.trim(), serializeResponse(rawExample), rawExample.request.httpHeaders)
        }

        private fun serializeResponse(rawExample: RawYAMLExample): String {
            // Strings, numbers and booleans become their text, null becomes "", and maps or lists
            // are written as JSON by Jackson, so a response of {id: 1} is stored as {"id":1}.
            return when(val response = rawExample.response) {
                null -> null
                is String, is Number, is Boolean -> response.toString()
                else -> {
                    val objectMapper = ObjectMapper()
                    objectMapper.writeValueAsString(response)
                }
            }?: ""
        }

        fun isExampleFile(file: File): Boolean {
            // Matches the extensions parseExample accepts, so files passing this check do not hit
            // its exception branch.
            return file.extension in supportedExtensions
        }
    }
}
