/*
 * Reads a Markdown example and takes the first "# " heading as the title and the first graphql
 * fenced block as the request. For the response it takes the first json block, or the first text
 * block when there is no json block. Any missing part becomes an empty string, and the operation
 * type and name come from GraphQLRequestDetails on the request.
 */
package io.ralraro.graphql.parser

import io.ralraro.graphql.pattern.GraphQLRequestDetails
import java.io.File

class TestDataMarkdownParser {
    companion object {
        internal fun parse(file: File): GraphQLTestData {
            val content = file.readText()
            return parseMarkdown(content)
        }

        private fun parseMarkdown(content: String): GraphQLTestData {
            // Fences may end their lines with \n or \r\n, whatever the platform's line separator.
            val lineSeparator = "\\r?\\n"
            val titleRegex = Regex("^# (.+)$", RegexOption.MULTILINE)
            // The lazy [\s\S]+? spans lines but stops at the nearest closing fence, and it needs
            // at least one character of content.
            val graphqlBlockRegex = Regex("```graphql${lineSeparator}([\\s\\S]+?)${lineSeparator}```")
            val jsonBlockRegex = Regex("```json${lineSeparator}([\\s\\S]+?)${lineSeparator}```")
            // Unlike the graphql and json fences, the text fence allows whitespace after its tag.
            val plainBlockRegex = Regex("```text\\s*${lineSeparator}([\\s\\S]+?)${lineSeparator}```")

            val title = titleRegex.find(content)?.groupValues?.get(1) ?: ""
            val request = graphqlBlockRegex.find(content)?.groupValues?.get(1)?.trim() ?: ""
            val response =
                jsonBlockRegex.find(content)?.groupValues?.get(1)?.trim() ?: plainBlockRegex.find(content)?.groupValues?.get(
                    1,
                )?.trim() ?: ""

            val details = GraphQLRequestDetails.from(request)

            return GraphQLTestData(
                title.removePrefix("#").trim(),
                details.operationType,
                details.operationName,
                request,
                response,
            )
        }
    }
}
