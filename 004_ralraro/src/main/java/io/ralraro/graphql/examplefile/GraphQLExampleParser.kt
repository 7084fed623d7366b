/*
 * Reads a markdown example file and pulls out its first "# " heading as the title, its first
 * graphql fenced block as the query, and its first json fenced block as the response body, falling
 * back to a text block. Any section that is absent becomes an empty string. The query is handed to
 * GraphQLRequestDetails.parse for the operation type and name, and everything is put into a
 * GraphQLExample with an empty map.
 */
package io.ralraro.graphql.examplefile

import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.response.GraphQLRequestDetails
import java.io.File

class GraphQLExampleParser {
    companion object {
        fun parseFile(file: File): GraphQLExample {
            return parse(file.readText())
        }

        /**
         * Sections are matched with either line ending, \n or \r\n, whatever the platform's line
         * separator.
         */
        private fun parse(markdownString: String): GraphQLExample {
            val lineSeparator = "\\r?\\n"
            val titleRegex = Regex("""^# (.+)$""".trimMargin(), RegexOption.MULTILINE)
            // The lazy [\s\S]+? stops at the first closing fence, and each fence must sit on its
            // own line.
            val querySectionRegex = Regex("""```graphql$lineSeparator([\s\S]+?)$lineSeparator```""")
            val responseBodySectionRegex = Regex("""```json$lineSeparator([\s\S]+?)$lineSeparator```""")
            // Unlike the other fences, "text" may have trailing spaces before its line break.
            val errorSectionRegex = Regex("""```text\s*$lineSeparator([\s\S]+?)$lineSeparator```""")

            val title = titleRegex.find(markdownString)?.groupValues?.get(1) ?: ""
            val graphqlQuery = querySectionRegex.find(markdownString)?.groupValues?.get(1)?.trim() ?: ""
            // A json section is preferred; a text section is the fallback
            val graphqlResponseBody = responseBodySectionRegex.find(markdownString)?.groupValues?.get(1)?.trim()
                ?: errorSectionRegex.find(markdownString)?.groupValues?.get(1)?.trim()
                ?: ""

            val requestDetails = GraphQLRequestDetails.parse(graphqlQuery)

            // The removePrefix handles nested markers: "# # Intro" captures "# Intro", which
            // becomes "Intro".
            return GraphQLExample(title.removePrefix("#").trim(), requestDetails.operationType, requestDetails.operationName, graphqlQuery, graphqlResponseBody, emptyMap())
        }
    }
}
