/*
 * Checks that main, called with no arguments, prints both version lines and the usage line, by
 * capturing System.out in memory around the call.
 */
package io.ralraro.graphql.application

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class RalraroGraphQLApplicationTest {
    @Test
    fun `with no arguments main prints the version lines and the usage`() {
        val output = ByteArrayOutputStream()
        val original = System.out
        System.setOut(PrintStream(output, true))
        try {
            RalraroGraphQLApplication.main(emptyArray())
        } finally {
            // Restored in finally so that later tests print to the real stream even when main
            // throws.
            System.setOut(original)
        }
        val text = output.toString()
        assertTrue(text.contains("Ralraro GraphQL Version: v1.5.6"), text)
        assertTrue(text.contains("Ralraro Version: v0.3.12(6d810dfe)"), text)
        assertTrue(text.contains("Usage: ralraro-graphql"), text)
    }
}
