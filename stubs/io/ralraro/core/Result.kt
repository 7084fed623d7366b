// Stand-in for the outside library's match results: breadcrumbed failures and their reports.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.TestResult

enum class FailureReason {
    IdentifierMismatch
}

sealed class Result {
    var scenario: Scenario? = null
        protected set

    fun updateScenario(scenario: Scenario?): Result = also { it.scenario = scenario }

    abstract fun isSuccess(): Boolean

    abstract fun breadCrumb(breadCrumb: String): Result

    abstract fun reportString(): String

    fun throwOnFailure(): Result {
        if (this is Failure) throw ContractException(reportString())
        return this
    }

    fun ifSuccess(fn: () -> Result): Result = if (this is Success) fn() else this

    fun testResult(): TestResult = if (isSuccess()) TestResult.Success else TestResult.Failed

    class Success : Result() {
        override fun isSuccess() = true
        override fun breadCrumb(breadCrumb: String): Result = this
        override fun reportString(): String = ""
    }

    data class Failure(
        val message: String = "",
        val cause: Failure? = null,
        val breadCrumb: String = "",
        val failureReason: FailureReason? = null,
        val causes: List<Failure> = emptyList(),
    ) : Result() {
        override fun isSuccess() = false

        override fun breadCrumb(breadCrumb: String): Result =
            Failure(cause = this, breadCrumb = breadCrumb, failureReason = failureReason).updateScenario(scenario)

        /** Each leaf failure, with the path of breadcrumbs that leads to it. */
        fun leaves(path: List<String> = emptyList()): List<Pair<String, String>> {
            val here = if (breadCrumb.isBlank()) path else path + breadCrumb
            val nested = listOfNotNull(cause) + causes
            val own = if (message.isNotBlank() || nested.isEmpty()) listOf(joinCrumbs(here) to message) else emptyList()
            return own + nested.flatMap { it.leaves(here) }
        }

        override fun reportString(): String = leaves().joinToString(System.lineSeparator() + System.lineSeparator()) { (path, message) ->
            if (path.isBlank()) message else ">> $path${System.lineSeparator()}${System.lineSeparator()}   $message"
        }

        private fun joinCrumbs(crumbs: List<String>): String =
            crumbs.fold("") { acc, crumb -> if (acc.isEmpty() || crumb.startsWith("[")) acc + crumb else "$acc.$crumb" }
    }

    companion object {
        fun fromResults(results: List<Result>): Result = fromFailures(results.filterIsInstance<Failure>())

        fun fromFailures(failures: List<Failure>): Result = when (failures.size) {
            0 -> Success()
            1 -> failures.single()
            else -> Failure(causes = failures, failureReason = failures.firstNotNullOfOrNull { it.failureReason })
        }
    }
}

data class Results(val results: List<Result> = emptyList()) {
    fun success(): Boolean = results.all { it.isSuccess() }

    fun distinct(): Results = Results(results.distinctBy { it.reportString().ifBlank { it.toString() } })

    fun report(): String = results.filterIsInstance<Result.Failure>().joinToString(System.lineSeparator() + System.lineSeparator()) { failure ->
        listOfNotNull(failure.scenario?.let { "In scenario \"${it.name}\"" }, failure.reportString()).joinToString(System.lineSeparator())
    }

    fun distinctReport(): String = distinct().report()
}
