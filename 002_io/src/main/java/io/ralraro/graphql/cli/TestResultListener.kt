package io.ralraro.graphql.cli

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier

/**
 * Collects the outcome of each test the launcher runs, and of each container that fails, such as a
 * test factory that cannot load its contracts; report() prints the counts and each failure with its
 * reason.
 */
class TestResultListener : TestExecutionListener {
    private val outcomes = mutableListOf<Pair<TestIdentifier, TestExecutionResult>>()

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        // A container is recorded only when it fails, so it adds to the run count and the failure
        // count together; a passing container adds nothing.
        if (testIdentifier.isTest || testExecutionResult.status == TestExecutionResult.Status.FAILED) outcomes.add(testIdentifier to testExecutionResult)
    }

    fun report() {
        // Anything other than SUCCESSFUL, including aborted, counts as a failure.
        val failures = outcomes.filter { it.second.status != TestExecutionResult.Status.SUCCESSFUL }
        failures.forEach { (test, result) ->
            println("FAILED: ${test.displayName.trim()}")
            // A failure with no throwable prints an empty line.
            println(result.throwable.map { it.message ?: it.toString() }.orElse("").prependIndent("  "))
            println()
        }
        println("Tests run: ${outcomes.size}, Successes: ${outcomes.size - failures.size}, Failures: ${failures.size}")
    }
}
