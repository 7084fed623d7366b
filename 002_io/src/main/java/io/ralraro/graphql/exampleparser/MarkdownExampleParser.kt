/*
 * Builds a GraphQLExample from Markdown text: the first "# " heading, the first graphql fenced
 * block, and the first json fenced block, or a text block if there is no json block. The query is
 * parsed for operation type and name, and anything not found becomes an empty string.
 */
package io.ralraro.graphql.exampleparser

import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.query2.GraphQLRequestDetails
import java.io.File

class MarkdownExampleParser {
    companion object {
        fun parseFile(file: File): GraphQLExample {
            return parseMarkdown(file.readText())
        }

        private fun parseMarkdown(text: String): GraphQLExample {
            // Fences may end their lines with \n or \r\n, whatever the platform's line separator.
            val newline = "\\r?\\n"

            val headingRegex = Regex("^# (.+)$", RegexOption.MULTILINE)
            // The lazy [\s\S]+? can span lines but stops at the first closing fence, so only the
            // first graphql block is captured.
            val graphqlRegex = Regex("```graphql${newline}([\\s\\S]+?)$newline```")
            val jsonRegex = Regex("```json${newline}([\\s\\S]+?)$newline```")
            // Allows trailing whitespace after the text tag.
            val textRegex = Regex("```text\\s*${newline}([\\s\\S]+?)$newline```")

            val heading = headingRegex.find(text)?.groupValues?.get(1) ?: ""
            val graphql = graphqlRegex.find(text)?.groupValues?.get(1)?.trim() ?: ""
            // A json block takes precedence over a text block when both exist.
            val json = jsonRegex.find(text)?.groupValues?.get(1)?.trim() ?: textRegex.find(text)?.groupValues?.get(1)?.trim() ?: ""

            val details = GraphQLRequestDetails.parse(graphql)

            return GraphQLExample(
                heading.removePrefix("#").trim(),
                details.operationType,
                details.operationName,
                graphql,
                json,
                null,
                emptyMap(),
                null
            )
        }
    }
}
