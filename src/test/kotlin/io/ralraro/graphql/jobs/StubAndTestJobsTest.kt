/*
 * Tests the GraphQL stub server and the test command. withStub picks a free port, starts a stub on
 * a temporary copy of a schema, and stops it after the block even when the block throws. post
 * sends a POST to /graphql through the stub's own client. testCommandOutput runs the test command
 * with System.out captured, then restores it and clears the contractPaths property so that one run
 * leaves nothing behind for the next.
 */
package io.ralraro.graphql.jobs

import io.ralraro.core.DEFAULT_CONFIG_FILE_NAME
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.graphql.cli.TestCommand
import io.ralraro.graphql.contract.GraphQLContract
import io.ralraro.graphql.contract.generateContractTests
import io.ralraro.graphql.stub.GraphQLStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import picocli.CommandLine
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket

class StubAndTestJobsTest {
    private fun <T> withStub(schema: String = librarySchema, fn: (GraphQLStub, Int) -> T): T {
        // Binding port 0 makes the system choose a free port, which is released at once so the
        // stub can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val stub = GraphQLStub.createGraphQLStub(listOf(ContractPathData("", schemaFile(schema).path)), emptyList(), "localhost", port)
        return try { fn(stub, port) } finally { stub.stop() }
    }

    private fun post(stub: GraphQLStub, body: String) =
        stub.client.execute(HttpRequest("POST", "/graphql", body = parsedJSONObject(body)))

    private fun testCommandOutput(vararg args: String): String {
        val output = ByteArrayOutputStream()
        val original = System.out
        System.setOut(PrintStream(output, true))
        try {
            CommandLine(TestCommand()).execute(*args)
        } finally {
            System.setOut(original)
            System.clearProperty("contractPaths")
        }
        return output.toString()
    }

    @Test
    fun `createGraphQLStub serves the stub list of the config file in the working folder`() {
        // Written in the working folder under the default name with the schema as a stub source,
        // and deleted in finally so that no other test reads it.
        val config = File(DEFAULT_CONFIG_FILE_NAME).apply { writeText("sources:\n  - stub:\n      - ${schemaFile().path}\n") }
        try {
            GraphQLStub.createGraphQLStub("localhost", ServerSocket(0).use { it.localPort }).use { stub ->
                val response = post(stub, """{"query": "{ book(id: \"1\") { title } }"}""")
                assertTrue((response.body as JSONObjectValue).findFirstChildByPath("data.book.title") != null, response.body.toStringLiteral())
            }
        } finally {
            config.delete()
        }
    }

    @Test
    fun `the stub answers a query with only the selected fields`() = withStub { stub, _ ->
        val response = post(stub, """{"query": "query { book(id: \"1\") { title author { name } } }"}""")
        assertEquals(200, response.status)
        val book = (response.body as JSONObjectValue).findFirstChildByPath("data.book") as JSONObjectValue
        // Book and Author declare more fields, but only the selected title, author and name come
        // back.
        assertEquals(setOf("title", "author"), book.jsonObject.keys)
        assertEquals(setOf("name"), (book.jsonObject.getValue("author") as JSONObjectValue).jsonObject.keys)
    }

    @Test
    fun `variables, aliases, several selections and introspection are served`() = withStub { stub, _ ->
        val body = post(stub, """{"query": "query Q(${'$'}id: ID!) { b: book(id: ${'$'}id) { title __typename } books { id } }", "variables": {"id": "7"}}""").body as JSONObjectValue
        assertEquals(setOf("title"), (body.findFirstChildByPath("data.b") as JSONObjectValue).jsonObject.keys)
        assertTrue(body.findFirstChildByPath("data.books") != null, body.toStringLiteral())
        val schema = post(stub, """{"query": "{ __schema { queryType { name } } }"}""").body as JSONObjectValue
        assertEquals("Query", schema.findFirstChildByPath("data.__schema.queryType.name")?.toStringLiteral())
    }

    @Test
    fun `queries rebuilt with variables or split by selection keep nested arguments, object variables and scalar fields`() = withStub(
        "type Query { book(id: ID!): Book\n books(filter: Filter): [Book]\n count: Int }\ninput Filter { tags: Tag }\ninput Tag { name: String }\n" +
            "type Book { title: String\n reviews(limit: Int): [Review] }\ntype Review { stars: Int }"
    ) { stub, _ ->
        assertEquals(400, post(stub, """{"query": "query Q(${'$'}l: Int) { book(id: \"1\") { reviews(limit: ${'$'}l) { stars } } }", "variables": {"l": "x"}}""").status)
        // An object variable used inside an input object literal must be accepted.
        assertEquals(200, post(stub, """{"query": "query Q(${'$'}t: Tag) { books(filter: {tags: ${'$'}t}) { title } }", "variables": {"t": {"name": "n"}}}""").status)
        val split = post(stub, """{"query": "query { book(id: \"1\") { title } count }"}""")
        // A query selecting both a book and the scalar count must still return data.count.
        assertTrue((split.body as JSONObjectValue).findFirstChildByPath("data.count") != null, split.body.toStringLiteral())
    }

    @Test
    fun `unknown operations and wrong argument types get an error that says why`() = withStub { stub, _ ->
        val unknown = post(stub, """{"query": "query { nope { id } }"}""")
        assertEquals(400, unknown.status)
        val wrongType = post(stub, """{"query": "query { book(id: 5) { title } }"}""")
        // book's id is ID!, so the number 5 is rejected and the body names REQUEST.BODY.id.
        assertEquals(400, wrongType.status)
        assertTrue(wrongType.body.toStringLiteral().contains("REQUEST.BODY.id"), wrongType.body.toStringLiteral())
    }

    @Test
    fun `the GraphiQL page is served with the stub's address`() = withStub { stub, port ->
        val page = stub.client.execute(HttpRequest("GET", "/_ralraro/graphiql"))
        assertEquals(200, page.status)
        // The page must embed the stub's own address with the chosen port.
        assertTrue((page.body as StringValue).string.contains("http://localhost:$port/graphql"))
    }

    @Test
    fun `contract tests pass against a stub of the same schema and fail against a differing one`() {
        // Generated once from the unchanged schema and run against both stubs; at least four tests
        // are required.
        val tests = GraphQLContract.parseFile(schemaFile().path).toFeature().generateContractTests().toList()
        assertTrue(tests.size >= 4)
        withStub { _, port -> tests.forEach { assertTrue(it.runTest("http://localhost:$port", 5000).result.isSuccess()) } }
        val failures = withStub(librarySchema.replace("  title: String!", "  title: Int!")) { _, port ->
            tests.map { it.runTest("http://localhost:$port", 5000).result }.filterNot { it.isSuccess() }
        }
        // title is the only change in the second stub, so every failing test must mention it.
        assertTrue(failures.isNotEmpty() && failures.all { it.reportString().contains("title") }, failures.joinToString { it.reportString() })
    }

    @Test
    fun `the test command runs the contract tests and reports the licence failures`() = withStub { _, port ->
        val text = testCommandOutput(schemaFile().path, "--host", "localhost", "--port", port.toString())
        assertTrue(text.contains("No valid licence found") && text.contains("Successes: 0"), text)
    }

    @Test
    fun `the test command reports contracts it cannot load as a failure`() {
        // No contract path is given and no config file is present, so the output must name the
        // default config file and count one failure.
        val text = testCommandOutput("--port", "1")
        assertTrue(text.contains(DEFAULT_CONFIG_FILE_NAME) && text.contains("Failures: 1"), text)
    }
}
