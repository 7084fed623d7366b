/*
 * Recognizes GraphQL files by extension, ignoring case, whether given a File or a path string.
 */
package io.ralraro.graphql.filetypes

import java.io.File

private val graphqlExtensions = setOf("graphqls", "graphql")

fun File.isGraphqlFile(): Boolean {
    return graphqlExtensions.contains(extension.lowercase())
}

fun String.isGraphqlFile() = File(this).isGraphqlFile()
