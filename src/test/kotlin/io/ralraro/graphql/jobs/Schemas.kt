/*
 * Shared fixtures for the job tests: a library schema with Query, Mutation, object and enum types,
 * a helper writing a schema and optional example files into a fresh temporary folder, and a
 * builder for example YAML.
 */
package io.ralraro.graphql.jobs

import java.io.File
import java.nio.file.Files

val librarySchema = """
type Query {
  book(id: ID!): Book
  books(limit: Int = 10): [Book!]!
}
type Mutation {
  addBook(title: String!, year: Int): Book!
}
type Book {
  id: ID!
  title: String!
  year: Int
  author: Author
  status: Status
}
type Author {
  name: String!
  books: [Book]
}
enum Status { DRAFT PUBLISHED }
""".trimIndent()

/** Writes the schema (and example files by name) into a new temporary folder and gives the schema file. */
fun schemaFile(schema: String = librarySchema, examples: Map<String, String> = emptyMap()): File {
    val dir = Files.createTempDirectory("schema").toFile()
    val file = dir.resolve("library.graphqls").apply { writeText(schema) }
    // Examples go in library_examples beside library.graphqls; the folder is made only when there
    // is an example.
    if (examples.isNotEmpty()) dir.resolve("library_examples").apply { mkdirs() }.let { exampleDir ->
        examples.forEach { (name, text) -> exampleDir.resolve(name).writeText(text) }
    }
    return file
}

fun example(query: String, response: String) = "request:\n  body: |\n    $query\nresponse:\n$response\n"
