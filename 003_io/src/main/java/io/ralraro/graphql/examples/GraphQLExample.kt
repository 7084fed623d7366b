/*
 * Holds one GraphQL request/response example and converts it into an HTTP-style JSON stub.
 * Examples are loaded from files by parseExample: Markdown files go to MarkdownExampleParser, and
 * YAML files go through RawYAMLExample and ParsedGraphQLRequest, which supply the operation type
 * and name. toJSON and parsedResponseBody read the stored response text with a caller-supplied
 * Pattern. toGraphQLOperationIdentifier pairs the operation type and name for lookups.
 */
package io.ralraro.graphql.examples

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.internal.operation.GraphQLOperationIdentifier
import io.ralraro.graphql.internal.markdown.MarkdownExampleParser
import io.ralraro.graphql.internal.request.ParsedGraphQLRequest
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.Constructor
import unnamed.SnakeCasePropertyUtils
import java.io.File

data class GraphQLExample(
    val title: String,
    val operationType: String,
    val operationName: String,
    val request: String,
    val response: String,
    val requestHeaders: Map<String, String> = mapOf(),
    val delayInMilliseconds: Int?,
) {
    /**
     * Replaces line separators with spaces, then collapses runs of spaces. For example, "query {"
     * + separator + "  a" + separator + "}" becomes "query { a }".
     */
    val printableRequest = request.replace(System.lineSeparator(), " ").replace(Regex(" +"), " ")

    private fun toStringValue(value: String): StringValue {
        return StringValue(value)
    }

    fun toJSON(pattern: Pattern?, resolver: Resolver): JSONObjectValue {
        // A response body appears only when a pattern is given. The parsed response is nested
        // under data and then under the operation name, so operationName "findUser" yields
        // {"data":{"findUser":...}}.
        val bodyPairs = if (pattern != null)
            mapOf("body" to JSONObjectValue(mapOf("data" to JSONObjectValue(mapOf(operationName to pattern.parse(response, resolver)))))) else emptyMap()

        // Headers are added to http-request only when there is at least one, so an empty map
        // leaves no headers key.
        val headerPairs = if (requestHeaders.isNotEmpty())
            mapOf("headers" to JSONObjectValue(requestHeaders.mapValues { toStringValue(it.value) })) else emptyMap()

        // The delay is a top-level key beside name, and it is left out when null.
        val delayPairs = if (delayInMilliseconds != null)
            mapOf("delay-in-milliseconds" to NumberValue(delayInMilliseconds)) else emptyMap()

        // Method, path and status are fixed at POST, /graphql and 200; only the query text,
        // headers, body and delay vary.
        return JSONObjectValue(
            mapOf(
                "name" to toStringValue(title),
                "http-request" to JSONObjectValue(mapOf(
                    "method" to toStringValue("POST"),
                    "path" to toStringValue("/graphql"),
                    "body" to JSONObjectValue(mapOf(
                        "query" to toStringValue(printableRequest)
                    ))
                ) + headerPairs),
                "http-response" to JSONObjectValue(mapOf(
                    "status" to NumberValue(200)
                ) + bodyPairs)
            ) + delayPairs
        )
    }

    /**
     * Unlike toJSON, this returns the parsed response without the data/operation-name wrapper.
     */
    internal fun parsedResponseBody(pattern: Pattern, resolver: Resolver): Value {
        return pattern.parse(response, resolver)
    }

    fun toGraphQLOperationIdentifier(): GraphQLOperationIdentifier {
        return GraphQLOperationIdentifier(operationType, operationName)
    }

    companion object {
        private val exampleExtensions = listOf("md", "yml", "yaml")

        /**
         * Extensions are matched by exact string, so "MD" or "YML" falls through to the exception.
         */
        fun parseExample(file: File): GraphQLExample {
            return when(file.extension) {
                "md" -> MarkdownExampleParser.parse(file)
                "yml" -> parseYamlExample(file)
                "yaml" -> parseYamlExample(file)
                else -> throw Exception("Can't parse example file ${file.path}, extension ${file.extension} not recognized")
            }
        }

        fun isExampleFile(file: File): Boolean {
            return file.extension in exampleExtensions
        }

        data class RawYAMLRequest(
            @JsonProperty("httpHeaders")
            var httpHeaders: Map<String, String> = mapOf(),
            @JsonProperty("body")
            var body: String = ""
        )

        /**
         * Every field has a default and is a var, so the class gets a no-arg constructor and
         * mutable properties for the YAML loader; keys missing from the file keep their defaults.
         */
        data class RawYAMLExample(
            @JsonProperty("request")
            var request: RawYAMLRequest = RawYAMLRequest(),
            @JsonProperty("response")
            var response: Any? = null,
            @JsonProperty("delayInMilliseconds")
            var delayInMilliseconds: Int? = null
        )

        private fun parseYamlExample(file: File): GraphQLExample {
            val yamlConstructor = Constructor(LoaderOptions())
            yamlConstructor.setPropertyUtils(SnakeCasePropertyUtils())
            val yaml = Yaml(yamlConstructor)
            val rawExample = yaml.loadAs(file.readText(), RawYAMLExample::class.java)

            /**
             * The title is the file name without its extension, so "getUser.yaml" gives "getUser".
             */
            val title = file.nameWithoutExtension
            /**
             * The operation type and name are derived from the untrimmed body, but the stored
             * request text is trimmed.
             */
            val parsedRequest = ParsedGraphQLRequest.parse(rawExample.request.body)

            return GraphQLExample(
                title,
                parsedRequest.operationType(),
                parsedRequest.operationName(),
                rawExample.request.body.trim(),
                responseToString(rawExample),
                rawExample.request.httpHeaders,
                rawExample.delayInMilliseconds
            )
        }

        /**
         * A null response becomes "". Scalars use toString, so 42 gives "42" and true gives
         * "true". Maps and lists are written as JSON by Jackson, so {id: 1} gives {"id":1}.
         */
        private fun responseToString(example: RawYAMLExample): String {
            val response = example.response ?: return ""
            return when(response) {
                is String, is Boolean, is Number -> response.toString()
                else -> ObjectMapper().writeValueAsString(response)
            }
        }
    }

    /**
     * Lists the same constructor fields as the generated data-class form and leaves out
     * printableRequest.
     */
    override fun toString(): String {
        return "GraphQLExample(title=$title, operationType=$operationType, operationName=$operationName, request=$request, response=$response, requestHeaders=$requestHeaders, delayInMilliseconds=$delayInMilliseconds)"
    }
}
