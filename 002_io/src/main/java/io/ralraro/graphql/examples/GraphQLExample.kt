/*
 * Loads a GraphQL example from a Markdown or YAML file into an immutable record, then renders that
 * record as a JSON object describing an HTTP request and response. parseExample picks a parser by
 * file extension. The YAML path reads the raw request, response, errors and delay sections, parses
 * the request body only to learn the operation type and name, and turns structured response and
 * error values into JSON text. toJSON later rebuilds values from that text, parsing the response
 * through a caller-supplied Pattern.
 */
package io.ralraro.graphql.examples

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.attempt
import io.ralraro.core.pattern.parsedJSONArray
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.exampleparser.MarkdownExampleParser
import io.ralraro.graphql.query.OperationIdentifier
import io.ralraro.graphql.query2.GraphQLRequestDetails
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
    val errors: String?,
    val requestHeaders: Map<String, String> = emptyMap(),
    val delayInMilliseconds: Int?
) {
    companion object {
        private const val MARKDOWN_EXTENSION = "md"
        private val EXAMPLE_EXTENSIONS = listOf(MARKDOWN_EXTENSION, "yml", "yaml")

        fun parseExample(file: File): GraphQLExample {
            // The extension match is exact and case-sensitive, so "MD" reaches the else branch;
            // any failure is reported with the file's canonical path.
            return attempt("Error parsing test file ${file.canonicalPath}") {
                when(file.extension) {
                    MARKDOWN_EXTENSION -> MarkdownExampleParser.parseFile(file)
                    "yml" -> parseYAMLExample(file)
                    "yaml" -> parseYAMLExample(file)
                    else -> throw Exception("Can't parse example file ${file.path}, extension ${file.extension} not recognized")
                }
            }
        }

        /**
         * Uses the same three extensions that parseExample handles, so a file accepted here always
         * has a matching parser branch.
         */
        fun isExampleFile(file: File): Boolean {
            return file.extension in EXAMPLE_EXTENSIONS
        }

        data class RawYAMLRequest(
            @JsonProperty("httpHeaders") var httpHeaders: Map<String, String> = emptyMap(),
            @JsonProperty("body") var body: String = ""
        )
        /**
         * response and errors are typed Any? because YAML may give a scalar, map or list; absent
         * sections keep their null defaults.
         */
        data class RawYAMLExample(@JsonProperty("request") var request: RawYAMLRequest = RawYAMLRequest(), @JsonProperty("response") var response: Any? = null, @JsonProperty("delayInMilliseconds") var delayInMilliseconds: Int? = null, @JsonProperty("errors") var errors: Any? = null)


        private fun parseYAMLExample(file: File): GraphQLExample {
            /**
             * A fresh loader is built on each call, with SnakeCasePropertyUtils used for property
             * lookup when binding keys onto RawYAMLExample.
             */
            val yaml = Yaml(Constructor(LoaderOptions()).apply { propertyUtils = SnakeCasePropertyUtils() })
            val rawYAML = attempt("Possible syntax error in the 'response:' section -") {
                yaml.loadAs(file.readText(), RawYAMLExample::class.java)
            }

            /**
             * Only response is mandatory; errors and delay may be missing and stay null.
             */
            if(rawYAML.response == null)
                throw ContractException("Example is missing the mandatory 'response' section.")

            val title = file.nameWithoutExtension

            /**
             * The parsed details supply only the operation type and name; the stored request is
             * the trimmed raw body text.
             */
            val graphQLRequestDetails = attempt(breadCrumb = "REQUEST.BODY") { GraphQLRequestDetails.parse(rawYAML.request.body) }

            val mapper = ObjectMapper().registerKotlinModule()
            /**
             * Errors are kept as JSON text so that toJSON can later rebuild them with
             * parsedJSONArray.
             */
            val errors = rawYAML.errors?.let { mapper.writeValueAsString(it) }

            return GraphQLExample(
                title,
                graphQLRequestDetails.operationType,
                graphQLRequestDetails.operationName,
                rawYAML.request.body.trim(),
                responseBodyAsString(rawYAML),
                errors,
                rawYAML.request.httpHeaders,
                rawYAML.delayInMilliseconds
            )
        }

        /**
         * Scalars keep their plain toString form, so 42 becomes "42" and hello stays unquoted,
         * while maps and lists become JSON such as {"a":1}.
         */
        private fun responseBodyAsString(rawExample: RawYAMLExample): String {
            if(rawExample.response == null)
                return ""

            return when(rawExample.response) {
                is String, is Boolean, is Number -> rawExample.response.toString()
                else -> ObjectMapper().writeValueAsString(rawExample.response)
            }
        }
    }

    /**
     * Line separators become spaces and space runs collapse, so "query {\n  hero }" on a Unix
     * system becomes "query { hero }".
     */
    val printableRequest: String = request.replace(System.lineSeparator(), " ").replace(Regex(" +"),  " ")

    private fun String.toStringValue() = StringValue(this)

    /**
     * Status is always 200. data appears only when a pattern is given, nesting the parsed response
     * under operationName, and the body key is dropped when neither data nor errors exist.
     */
    fun toJSON(responseBodyPattern: Pattern?, resolver: Resolver): JSONObjectValue {
        val responseDetailWithoutBody = mapOf("status" to NumberValue(200))
        val body = ((if(responseBodyPattern != null) mapOf("data" to JSONObjectValue(mapOf(operationName to responseBodyPattern.parse(response, resolver)))) else emptyMap()) + (if(errors != null) mapOf("errors" to parsedJSONArray(errors)) else emptyMap()))

        val responseDetail = responseDetailWithoutBody + (if(body.isNotEmpty()) mapOf("body" to JSONObjectValue(body)) else emptyMap())

        // headers is added only when at least one request header exists.
        val requestHeadersDetail = if (requestHeaders.isEmpty()) emptyMap() else mapOf("headers" to JSONObjectValue(requestHeaders.mapValues { StringValue(it.value) }))

        val requestDetail = mapOf(
            "method" to "POST".toStringValue(),
            "path" to "/graphql".toStringValue(),
            "body" to JSONObjectValue(mapOf(
                "query" to printableRequest.toStringValue()
            ))
        ).plus(requestHeadersDetail)

        // delay-in-milliseconds is added only when a delay was given.
        val delayDetail = if(delayInMilliseconds != null) mapOf(
            "delay-in-milliseconds" to NumberValue(this.delayInMilliseconds)
        ) else emptyMap()

        return JSONObjectValue(mapOf(
            "name" to title.toStringValue(),
            "http-request" to JSONObjectValue(requestDetail),
            "http-response" to JSONObjectValue(responseDetail)
        ).plus(delayDetail))
    }

    /**
     * Gives the same parsed value that toJSON nests under data and operationName, without that
     * wrapping.
     */
    internal fun parsedResponseBody(responseBodyPattern: Pattern, resolver: Resolver): Value =
        responseBodyPattern.parse(response, resolver)

    fun toGraphQLOperationIdentifier(): OperationIdentifier =
        OperationIdentifier(operationType, operationName)
}
