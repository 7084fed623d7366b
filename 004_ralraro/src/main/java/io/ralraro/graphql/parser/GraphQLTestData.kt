/*
 * Loads a GraphQL example from a Markdown or YAML file into one record holding a title, operation
 * type and name, request text, response text and headers. It can then turn that record into a JSON
 * object with a POST /graphql request and a 200 response, or into a ready HttpResponse. Both
 * parsers take the operation type and name from GraphQLRequestDetails applied to the request text.
 * toJSON needs the caller's response body pattern and resolver to parse the stored response text.
 */
package io.ralraro.graphql.parser

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.model.GraphQLOperationIdentifier
import io.ralraro.graphql.pattern.GraphQLRequestDetails
import org.yaml.snakeyaml.Yaml
import java.io.File

data class GraphQLTestData(
    val title: String,
    val operationType: String,
    val operationName: String,
    val request: String,
    val response: String,
    val requestHeaders: Map<String, String> = emptyMap(),
) {
    companion object {
        private val exampleExtensions = listOf("md", "yml", "yaml")
        /**
         * Dispatch goes by extension alone and is case-sensitive, so "MD" or "YML" throws here,
         * just as isExampleFile rejects them.
         */
        fun parseExample(file: File): GraphQLTestData = when (file.extension) {
            "md" -> TestDataMarkdownParser.parse(file)
            "yml", "yaml" -> parseYaml(file)

            else ->
                throw Exception("Can't parse example file ${file.path}, extension ${file.extension} not recognized")
        }

        /**
         * The defaults give a no-argument constructor and the vars give setters, which loadAs uses
         * to fill the object. Keys missing from the file keep these defaults.
         */
        data class RawYAMLRequest(
            var httpHeaders: Map<String, String> = emptyMap(),
            var body: String = ""
        )

        /**
         * The response is Any? because the YAML value may be a scalar, a map or a list.
         */
        data class RawYAMLExample(
            var request: RawYAMLRequest = RawYAMLRequest(),
            var response: Any? = null
        )

        /**
         * The title is the file name without extension, not a heading. Request details come from
         * the untrimmed body, while the stored request is trimmed.
         */
        private fun parseYaml(file: File): GraphQLTestData {
            val example = Yaml().loadAs(file.readText(), RawYAMLExample::class.java)
            val nameWithoutExtension = file.nameWithoutExtension
            val details = GraphQLRequestDetails.from(example.request.body)
            return GraphQLTestData(
                nameWithoutExtension,
                details.operationType,
                details.operationName,
                example.request.body.trim(),
                responseToString(example),
                example.request.httpHeaders
            )
        }

        /**
         * Scalars keep their plain text, so a YAML string ok stays unquoted. Maps and lists become
         * JSON text through Jackson, so {a: 1} gives {"a":1}. A missing response gives an empty
         * string.
         */
        private fun responseToString(example: RawYAMLExample): String =
            example.response?.let {
                when (it) {
                    is String -> it.toString()
                    is Boolean -> it.toString()
                    is Number -> it.toString()
                    else -> ObjectMapper().writeValueAsString(it)
                }
            }.orEmpty()

        fun isExampleFile(file: File) = exampleExtensions.contains(file.extension)
    }

    /*
                                * The graphql request sent by ralraro is minified by dropping extraneous spaces. This must be
                                * removed from expectations.
                                * */
    val printableRequest = request.replace(System.lineSeparator(), " ").replace(" +".toRegex(), " ")

    private fun toStringValue(value: String) = StringValue(value)

    /**
     * The request is POST /graphql with the minified query, and it gets a headers key only when
     * headers exist. Without a pattern the response carries only status 200 and no body key.
     */
    fun toJSON(
        responseBodyPattern: Pattern?,
        resolver: Resolver
    ): JSONObjectValue {
        val statusMap = mapOf("status" to NumberValue(200))
        val bodyMap =
            responseBodyPattern?.let {
                // With operationName findUser and response {"id":1}, the body becomes
                // {"data":{"findUser":<parsed value>}}.
                mapOf("body" to JSONObjectValue(mapOf("data" to JSONObjectValue(mapOf(operationName to it.parse(response, resolver))))))
            } ?: emptyMap()

        // Empty headers yield an empty map, so the request gets no headers key rather than an
        // empty object.
        val headersMap =
            requestHeaders.takeIf { it.isNotEmpty() }?.let { requestHeaders ->
                mapOf("headers" to JSONObjectValue(requestHeaders.mapValues { (_, value) -> StringValue(value) }))
            } ?: emptyMap()

        return JSONObjectValue(
            mapOf(
                "name" to toStringValue(title),
                "http-request" to
                        JSONObjectValue(
                            mapOf(
                                "method" to toStringValue("POST"),
                                "path" to toStringValue("/graphql"),
                                "body" to JSONObjectValue(mapOf("query" to toStringValue(printableRequest)))
                            ) + headersMap
                        ),
                "http-response" to JSONObjectValue(statusMap + bodyMap)
            )
        )
    }

    /**
     * Parses the raw response text alone, without the data and operation-name wrapping that toJSON
     * and toResponse add.
     */
    internal fun parsedResponseBody(responseBodyPattern: Pattern, resolver: Resolver): Value {
        return responseBodyPattern.parse(response, resolver)
    }

    /**
     * A blank response gives null. Otherwise the text is parsed with parsedValue and no pattern,
     * then wrapped as data.<operationName> like toJSON does.
     */
    fun toResponse(): HttpResponse? {
        if (response.isBlank()) return null

        return HttpResponse(200, JSONObjectValue(mapOf("data" to JSONObjectValue(mapOf(operationName to parsedValue(response))))))
    }

    fun toGraphQLOperationIdentifier(): GraphQLOperationIdentifier = GraphQLOperationIdentifier(operationType, operationName)

}
