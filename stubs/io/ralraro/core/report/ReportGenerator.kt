// Stand-in for the outside library's report writer: writes a CTRF JSON report into the given directory.
package io.ralraro.core.report

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.RalraroConfig
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import java.io.File

data class CtrfSpecConfig(val protocol: String, val specType: String, val specification: String)

fun ctrfSpecConfigsFrom(ralraroConfig: RalraroConfig, testResultRecords: List<CtrfTestResultRecord>, protocol: String, specType: String): List<CtrfSpecConfig> =
    testResultRecords.mapNotNull { it.specification }.distinct().map { CtrfSpecConfig(protocol, specType, it) }

object ReportGenerator {
    fun generateReport(
        testResultRecords: List<CtrfTestResultRecord>,
        startTime: Long,
        endTime: Long,
        specConfigs: List<CtrfSpecConfig>,
        reportDirectory: File,
        readCoverage: (List<CtrfTestResultRecord>) -> CoverageStatus,
    ): File {
        val tests = testResultRecords.map {
            mapOf(
                "name" to it.testName(),
                "status" to if (it.result == TestResult.Success) "passed" else "failed",
                "duration" to it.duration,
                "message" to it.testMessage(),
                "type" to it.testType,
                "operation" to it.operation.displayName(),
                "extra" to it.extraFields(),
            )
        }
        val report = mapOf(
            "results" to mapOf(
                "tool" to mapOf("name" to "ralraro-graphql"),
                "summary" to mapOf(
                    "tests" to tests.size,
                    "passed" to testResultRecords.count { it.result == TestResult.Success },
                    "failed" to testResultRecords.count { it.result != TestResult.Success },
                    "start" to startTime,
                    "stop" to endTime,
                ),
                "tests" to tests,
                "extra" to mapOf("specifications" to specConfigs, "coverage" to readCoverage(testResultRecords).name),
            )
        )
        reportDirectory.mkdirs()
        return reportDirectory.resolve("ctrf-report.json").also { ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(it, report) }
    }
}
