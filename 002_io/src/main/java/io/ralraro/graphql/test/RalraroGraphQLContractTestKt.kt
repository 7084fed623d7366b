/*
 * Builds the CTRF report for GraphQL contract tests. generateCtrfReport loads the config through
 * ralraroConfig, derives spec configs from the records, and passes both to ReportGenerator with
 * two zero arguments and a coverage rule.
 */
@file:JvmName("RalraroGraphQLContractTestKt")

package io.ralraro.graphql.test

import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFilePath
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.report.ctrfSpecConfigsFrom
import io.ralraro.core.report.ReportGenerator
import io.ralraro.graphql.report2.GraphQLTestResultRecord
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import java.io.File

fun ralraroConfig(): RalraroConfig {
    return try {
        // This is called on every report generation, so the config file is read again each time.
        File(configFilePath).toRalraroConfig()
    } catch (e: Throwable) {
        // Fall back to the default configuration when the config file cannot be read; a file that
        // exists but cannot be read is reported.
        if (File(configFilePath).exists()) logger.log(e, "Could not read the config file $configFilePath, using the default configuration")
        RalraroConfig()
    }
}

fun generateCtrfReport(testResultRecords: List<GraphQLTestResultRecord>, ctrfReportPath: String) {
    // A record group counts as covered when it holds at least one test record, and as not covered
    // when it is empty.
    ReportGenerator.generateReport(
        testResultRecords,
        0L,
        0L,
        ctrfSpecConfigsFrom(
            ralraroConfig(),
            testResultRecords,
            "GRAPHQL",
            "GRAPHQL"
        ),
        reportDirectory = File(ctrfReportPath),
        readCoverage = { testRecords -> if (testRecords.isEmpty()) CoverageStatus.NOT_COVERED else CoverageStatus.COVERED }
    )
}
