/*
 * Models one GraphQL example and turns it into a JSON stub describing an HTTP exchange.
 * parseExample chooses a parser by file extension. Markdown goes to MarkdownExampleParser, while
 * YAML is loaded into RawYAMLExample and its request body is parsed to find the operation type and
 * name. toJSON then builds a POST request to /graphql carrying the query and any headers. The
 * response has status 200 and a body with data under the operation name plus any errors, and an
 * optional delay is added.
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
import io.ralraro.graphql.core.markdown.MarkdownExampleParser
import io.ralraro.graphql.examples.parser.SnakeCasePropertyUtils
import io.ralraro.graphql.query.GraphQLScenarioName
import io.ralraro.graphql.resolver.GraphQLRequestDetails
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.Constructor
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
    /**
     * Flattens the query onto one line: each platform line separator becomes a space, then runs of
     * spaces collapse to one. With a "\n" separator, "query {\n  user }" becomes "query { user }".
     */
    val printableRequest: String = request
        .replace(System.lineSeparator(), " ")
        .replace(Regex(" +"), " ")

    private fun toStringValue(value: String): StringValue = StringValue(value)

    fun toJSON(responseBodyPattern: Pattern?, resolver: Resolver): JSONObjectValue {
        // The "data" key appears only when a pattern is supplied, and "errors" only when errors is
        // non-null. If neither applies, the map is empty and the response below gets no "body"
        // key.
        val responseBody = (
            if (responseBodyPattern != null) mapOf(
                "data" to JSONObjectValue(
                    mapOf(
                        operationName to responseBodyPattern.parse(
                            response,
                            resolver
                        )
                    )
                )
            ) else emptyMap()
            ) + (
            if (errors != null) mapOf("errors" to parsedJSONArray(errors)) else emptyMap()
            )

        // Method and path are fixed for every example. The "headers" key is left out when there
        // are no request headers, and "delay-in-milliseconds" is left out when the delay is null.
        return JSONObjectValue(
            mapOf(
                "name" to toStringValue(title),
                "http-request" to JSONObjectValue(
                    (
                        mapOf(
                            "method" to toStringValue("POST"),
                            "path" to toStringValue("/graphql"),
                            "body" to JSONObjectValue(mapOf("query" to toStringValue(printableRequest)))
                        ) +
                            (
                                if (requestHeaders.isNotEmpty()) mapOf(
                                    "headers" to requestHeaders.mapValues { (_, v) ->
                                        StringValue(
                                            v
                                        )
                                    }.let { JSONObjectValue(it) }
                                ) else emptyMap()
                                )
                    )
                ),
                "http-response" to JSONObjectValue(
                    mapOf(
                        "status" to NumberValue(200)
                    ) + (
                        if (responseBody.isNotEmpty()) mapOf("body" to JSONObjectValue(responseBody)) else emptyMap()
                        )
                ),
            ) + (
                if (delayInMilliseconds != null) mapOf("delay-in-milliseconds" to NumberValue(delayInMilliseconds)) else emptyMap()
                ),
        )
    }

    /**
     * Parses the raw response text against the pattern without the "data"/operation-name wrapping
     * that toJSON adds.
     */
    internal fun parsedResponseBody(
        responseBodyPattern: Pattern,
        resolver: Resolver
    ): Value {
        return responseBodyPattern.parse(response, resolver)
    }

    fun toGraphQLOperationIdentifier(): GraphQLScenarioName {
        return GraphQLScenarioName(operationType, operationName)
    }

    companion object {
        private const val MARKDOWN_EXTENSION = "md"
        private val EXAMPLE_EXTENSIONS = listOf(MARKDOWN_EXTENSION, "yml", "yaml")

        fun parseExample(file: File): GraphQLExample {
            // Any failure in parsing is rethrown by attempt with the file's canonical path in the
            // message.
            return attempt("Error parsing test file ${file.canonicalPath}") { parseExampleFile(file) }
        }

        /**
         * The comparison is case-sensitive, so "YAML" or "MD" extensions are not treated as
         * examples.
         */
        fun isExampleFile(file: File) = EXAMPLE_EXTENSIONS.contains(file.extension)

        private fun parseExampleFile(file: File): GraphQLExample {
            return when (file.extension) {
                MARKDOWN_EXTENSION -> MarkdownExampleParser.parse(file)
                "yml" -> parseYamlExample(file)
                "yaml" -> parseYamlExample(file)
                else ->
                    throw Exception("Can't parse example file ${file.path}, extension ${file.extension} not recognized")
            }
        }

        private fun parseYamlExample(file: File): GraphQLExample {
            val loaderOptions = LoaderOptions()
            val constructor = Constructor(loaderOptions)
            // The custom property utilities must be set on the constructor before Yaml is built,
            // so that loadAs uses them when mapping keys to RawYAMLExample properties.
            constructor.propertyUtils = SnakeCasePropertyUtils()

            val yaml = Yaml(constructor)

            val rawYamlExample = attempt(errorMessage = "Possible syntax error in the 'response:' section -") {
                loadRawYamlExample(yaml, file)
            }

            // A null response means the section was absent. Because of this check,
            // responseBodyToString never reaches its "" fallback from this path.
            if (rawYamlExample.response == null)
                throw ContractException("Example is missing the mandatory 'response' section.")

            // The title comes from the file name, e.g. "get_user.yaml" gives "get_user".
            val exampleName = file.nameWithoutExtension

            // Errors from parsing the query are reported under the REQUEST.BODY breadcrumb.
            val details = attempt(breadCrumb = "REQUEST.BODY") {
                toGraphQLRequest(rawYamlExample)
            }

            val mapper = ObjectMapper().registerKotlinModule()
            // Errors loaded as YAML structures are turned back into JSON text, which toJSON later
            // reads with parsedJSONArray.
            val rawErrors = rawYamlExample.errors?.let {
                mapper.writeValueAsString(it)
            }

            // The request body is trimmed before storing, so the printable query has no leading or
            // trailing whitespace.
            return GraphQLExample(
                exampleName,
                details.operationType,
                details.operationName,
                rawYamlExample.request.body.trim(),
                responseBodyToString(rawYamlExample),
                rawErrors,
                requestHeaders = rawYamlExample.request.httpHeaders,
                delayInMilliseconds = rawYamlExample.delayInMilliseconds,
            )
        }

        /**
         * Scalars keep their text form: a response of 42 becomes "42" and true becomes "true".
         * Maps and lists are serialized to JSON, so {a: 1} becomes {"a":1}.
         */
        private fun responseBodyToString(rawYamlExample: RawYAMLExample): String {
            return rawYamlExample.response?.let { response ->
                when (response) {
                    is String -> response
                    is Boolean -> response.toString()
                    is Number -> response.toString()
                    else -> ObjectMapper().writeValueAsString(response)
                }
            } ?: ""
        }

        private fun loadRawYamlExample(
            yaml: Yaml,
            file: File
        ): RawYAMLExample {
            return yaml.loadAs(file.readText(), RawYAMLExample::class.java)
        }

        /**
         * Every property is a var with a default. This lets the YAML loader create an empty
         * instance and then set whichever sections the file contains.
         */
        data class RawYAMLExample(
            @JsonProperty("request")
            var request: RawYAMLRequest = RawYAMLRequest(),

            @JsonProperty("response")
            var response: Any? = null,

            @JsonProperty("delayInMilliseconds")
            var delayInMilliseconds: Int? = null,

            @JsonProperty("errors")
            var errors: Any? = null
        )

        /**
         * Headers default to an empty map and body to an empty string when the request section
         * omits them.
         */
        data class RawYAMLRequest(
            @JsonProperty("httpHeaders")
            var httpHeaders: Map<String, String> = emptyMap(),

            @JsonProperty("body")
            var body: String = ""
        )

        /**
         * Only the query text is used here. Headers are copied separately in parseYamlExample.
         */
        private fun toGraphQLRequest(rawYamlExample: RawYAMLExample): GraphQLRequestDetails {
            return GraphQLRequestDetails.parseQuery(rawYamlExample.request.body)
        }
    }
}
