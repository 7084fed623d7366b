/*
 * Tests the schema comparison on variants of librarySchema made by string replacement. Each
 * variant is written to a temporary schema file, parsed with GraphQLContract, turned into a
 * feature and compared with the unchanged schema, either through FeatureCompatibility or through
 * the compare command. Additive changes must give no report, and each breaking change must be
 * named where it happens. Schemas without a Query type or with an undeclared type must fail to
 * load with a ContractException, and example files beside a schema must become rows or fail the
 * load.
 */
package io.ralraro.graphql.jobs

import io.ralraro.core.pattern.ContractException
import io.ralraro.graphql.cli.GraphQLCompareCommand
import io.ralraro.graphql.compatibility.FeatureCompatibility
import io.ralraro.graphql.contract.GraphQLContract
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import picocli.CommandLine

class CompareTest {
    /**
     * The unchanged library schema is the older side and the given text the newer; the result is
     * an empty string when compatible, otherwise the failure report.
     */
    private fun compare(newer: String): String {
        val results = FeatureCompatibility.compare(GraphQLContract.parseFile(schemaFile().path).toFeature(), GraphQLContract.parseFile(schemaFile(newer).path).toFeature())
        return if (results.success()) "" else results.report()
    }

    @Test
    fun `compare exits 0 for a compatible pair and 1 for a breaking one`() {
        val older = schemaFile().path
        // Picocli's execute returns the command's exit code: 0 for two identical schemas, 1 once
        // title changes from String! to Int!.
        assertEquals(0, CommandLine(GraphQLCompareCommand()).execute(older, schemaFile().path))
        assertEquals(1, CommandLine(GraphQLCompareCommand()).execute(older, schemaFile(librarySchema.replace("  title: String!", "  title: Int!")).path))
    }

    @Test
    fun `additive changes pass`() {
        // Adds an optional argument to book, two new query fields and a new type; nothing an older
        // client uses is removed or narrowed.
        val added = librarySchema.replace("  book(id: ID!): Book", "  book(id: ID!, lang: String): Book\n  authors: [Author]\n  reviews: [Review]") + "\ntype Review { stars: Int! }"
        assertEquals("", compare(added))
    }

    @Test
    fun `breaking changes are reported where they happen`() {
        assertTrue(compare(librarySchema.replace("  book(id: ID!): Book\n", "")).contains("The following operations were dropped"))
        assertTrue(compare(librarySchema.replace("  year: Int\n", "")).contains("The field year selected in the query"))
        assertTrue(compare(librarySchema.replace("  title: String!", "  title: Int!")).contains("This is string in the older response but number in the newer response"))
        // A new mandatory argument breaks older requests that omit it, unlike the optional lang in
        // the additive test.
        assertTrue(compare(librarySchema.replace("books(limit: Int = 10)", "books(limit: Int = 10, genre: String!)")).contains("Key genre is mandatory in the newer request"))
        // The ID argument is compared as a string, so switching it to Int! shows up as a number
        // versus string mismatch in the request.
        assertTrue(compare(librarySchema.replace("book(id: ID!)", "book(id: Int!)")).contains("This is number in the newer request but string in the older request"))
    }

    @Test
    fun `schemas without a Query type or with an undeclared type fail to load`() {
        assertEquals("No Query type found in the GraphQL specification", assertThrows<ContractException> { GraphQLContract.parse("type Mutation { ping: String }") }.message)
        // A plain field and a non-null list element naming the undeclared type give the same
        // message.
        assertEquals("(Writer) not defined", assertThrows<ContractException> { GraphQLContract.parse(librarySchema.replace("author: Author", "author: Writer")) }.message)
        assertEquals("(Writer) not defined", assertThrows<ContractException> { GraphQLContract.parse(librarySchema.replace("books: [Book]", "books: [Writer!]")) }.message)
    }

    @Test
    fun `examples beside the schema become rows and a wrongly typed one fails the load`() {
        // The valid example selects title and year with values of the right types, so the book
        // query scenario gets exactly one row.
        val valid = example("query { book(id: \"42\") { title year } }", "  title: The Example\n  year: 1999")
        val feature = GraphQLContract.parseFile(schemaFile(examples = mapOf("book.yaml" to valid)).path).toFeature()
        assertEquals(1, feature.scenarios.single { it.name == "query.book" }.examples.single().rows.size)

        // Only year's value changes to a word; the error must name the file and the field, not a
        // missing id.
        val invalid = valid.replace("year: 1999", "year: nineteen")
        val error = assertThrows<ContractException> { GraphQLContract.parseFile(schemaFile(examples = mapOf("bad.yaml" to invalid)).path).toFeature() }
        assertTrue(error.message!!.contains("bad.yaml") && error.message!!.contains("year"), error.message)
        assertFalse(error.message!!.contains("Expected key named id was missing"), error.message)

        // A Markdown example with CRLF line ends, a graphql block and a json block, loaded
        // together with a YAML example that carries an errors list, gives the books query two
        // rows.
        val markdown = "# list books\r\n\r\n```graphql\r\nquery { books { title } }\r\n```\r\n\r\n```json\r\n[{\"title\": \"A\"}]\r\n```\r\n"
        val withErrors = example("query { books { title author { name } } }", "  - title: A\n    author: null") + "errors:\n  - message: boom\n    path: [books, 0, author]\n"
        val loaded = GraphQLContract.parseFile(schemaFile(examples = mapOf("books.md" to markdown, "errors.yaml" to withErrors)).path).toFeature()
        assertEquals(2, loaded.scenarios.single { it.name == "query.books" }.examples.single().rows.size)
        // The second error's path points at index 1 and a field nope, while the response holds one
        // book and Book has no nope, so loading fails naming errors[1].
        val badPath = withErrors + "  - message: bad\n    path: [books, 1, nope]\n"
        val pathError = assertThrows<ContractException> { GraphQLContract.parseFile(schemaFile(examples = mapOf("errors.yaml" to badPath)).path).toFeature() }
        assertTrue(pathError.message!!.contains("errors[1]"), pathError.message)
    }
}
