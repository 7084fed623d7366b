/*
 * Tests example validation and the git-based backward compatibility check. check writes an example
 * file, parses it, finds the scenario named by its operation and matches the request and response
 * against the whole feature, returning the mismatch report, an empty string on success or "not
 * found". The last test builds a temporary git repository with a base and a feature branch, runs
 * the application in a child JVM on the test's class path, and asserts on its combined output and
 * exit code.
 */
package io.ralraro.graphql.jobs

import io.ralraro.core.examples.server.InteractiveExamplesMismatchMessages
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.graphql.cli.examples.ExamplesCommand
import io.ralraro.graphql.contract.GraphQLContract
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.fieldmatch.GraphQLQueryValue
import io.ralraro.mock.mockFromJSON
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import picocli.CommandLine
import java.io.File
import java.nio.file.Files

class ExamplesAndBackwardCompatibilityTest {
    private val feature = GraphQLContract.parseFile(schemaFile().path).toFeature(false)

    /** What ExternalisedExampleLoader does with an example file once the licence check has passed. */
    private fun check(query: String, response: String): String {
        val file = Files.createTempFile("example", ".yaml").toFile().apply { writeText(example(query, response)) }
        val example = GraphQLExample.parseExample(file)
        // An operation the schema lacks returns "not found" before any matching is done.
        val scenario = feature.scenarios.firstOrNull { it.name == example.toGraphQLOperationIdentifier().qualifiedName } ?: return "not found"
        val stub = mockFromJSON(example.toJSON(scenario.httpResponsePattern.body.pattern as io.ralraro.core.pattern.Pattern, scenario.resolver).jsonObject)
        val withQuery = stub.copy(request = stub.request.copy(body = GraphQLQueryValue(stub.request.body as JSONObjectValue)))
        return feature.matchResultFlagBased(withQuery, InteractiveExamplesMismatchMessages).report()
    }

    @Test
    fun `examples validate counts the examples, and example files stop at the licence check`() {
        // validate with only the spec file exits 0 when there are no example files; with no
        // arguments it exits 1, and so does a schema with an example file, since that stops at the
        // licence check.
        assertEquals(0, CommandLine(ExamplesCommand()).execute("validate", "--spec-file", schemaFile().path))
        assertEquals(1, CommandLine(ExamplesCommand()).execute())
        val withExample = schemaFile(examples = mapOf("book.yaml" to example("query { book(id: \"1\") { title } }", "  title: T")))
        assertEquals(1, CommandLine(ExamplesCommand()).execute("validate", "--spec-file", withExample.path))
    }

    @Test
    fun `examples are matched against the schema`() {
        assertEquals("", check("query { book(id: \"1\") { title year } }", "  title: T\n  year: 1999"))
        assertTrue(check("query { book(id: \"1\") { title year } }", "  title: T\n  year: nineteen").contains("RESPONSE.BODY.year"))
        assertEquals("not found", check("query { nope { title } }", "  title: T"))
        // year: nineteen fails the Int field and an unquoted 1 fails the ID argument, each
        // reported at its path.
        assertTrue(check("query { book(id: 1) { title } }", "  title: T").contains("REQUEST.BODY.id"))
    }

    private fun run(dir: File, vararg command: String): String {
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        // The output is read fully before waitFor, so a child writing a lot cannot stall on a full
        // pipe; the exit code is appended as exit=N for the assertions.
        return process.inputStream.bufferedReader().readText().also { process.waitFor() } + "exit=${process.exitValue()}"
    }

    @Test
    fun `backwardCompatibilityCheck compares changed schemas with the base branch`() {
        val repo = Files.createTempDirectory("repo").toFile()
        // Identity is passed with -c so that the commit works where no git user is configured.
        val git = arrayOf("git", "-c", "user.email=dev@example.com", "-c", "user.name=dev")
        repo.resolve("a.graphqls").writeText(librarySchema)
        repo.resolve("b.graphqls").writeText(librarySchema)
        repo.resolve("broken.graphqls").writeText(librarySchema)
        run(repo, "git", "init", "-q", "-b", "main")
        run(repo, "git", "add", ".")
        run(repo, *git, "commit", "-qm", "base")
        run(repo, "git", "checkout", "-q", "-b", "feature")
        // a only adds a field, b changes title's type, broken ends in an unclosed type and c is
        // new and untracked; the expected outcome is one compatible, two incompatible, c skipped
        // and exit 1.
        repo.resolve("a.graphqls").writeText(librarySchema.replace("  book(id: ID!): Book", "  book(id: ID!): Book\n  authors: [Author]"))
        repo.resolve("b.graphqls").writeText(librarySchema.replace("  title: String!", "  title: Int!"))
        repo.resolve("broken.graphqls").writeText(librarySchema + "\ntype Broken {")
        repo.resolve("c.graphqls").writeText(librarySchema)
        // Runs main in a separate JVM whose working folder is the repository, which the test JVM's
        // own folder cannot be switched to.
        val main = arrayOf("java", "-cp", System.getProperty("java.class.path"), "io.ralraro.graphql.application.RalraroGraphQLApplication")
        val output = run(repo, *main, "backwardCompatibilityCheck", "--base-branch", "main")
        assertTrue(output.contains("Could not check broken.graphqls") && output.contains("c.graphqls is a new spec"), output)
        assertTrue(output.contains("compatible: 1, incompatible: 2") && output.endsWith("exit=1"), output)
    }
}
