/*
 * Turns either a GraphQL coverage report or a GraphQL mock usage report into a CTRF report file.
 * Each function passes the report's operations, spec configs and coverage figures to
 * ReportGenerator, along with a tool name that includes the version. @file:JvmName fixes the Java
 * class name of these top-level functions.
 */
@file:JvmName("RalraroGraphQLContractTestKt")

package io.ralraro.graphql.test

import io.ralraro.core.report.ReportGenerator
import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.graphql.coverage.GraphQLCoverageReport
import io.ralraro.graphql.coverage.GraphQLMockUsageReport
import java.nio.file.Path

fun generateCtrfReport(ctrfReportPath: Path, coverageReport: GraphQLCoverageReport) {
    ReportGenerator.generateReport(
        coverageReport.getCoverageOperations(),
        0L,
        0L,
        coverageReport.getSpecConfigs(),
        coverageReport.getCoverage(),
        absoluteCoverage = coverageReport.getAbsoluteCoverage(),
        reportFile = ctrfReportPath.toFile(),
        toolName = "Ralraro GraphQL ${VersionInfo.describe()}"
    )
}

/**
 * Uses the same argument order, zero values and tool name as generateCtrfReport, so keep the two
 * calls matched when you change either one.
 */
fun generateMockUsageCtrfReport(ctrfReportPath: Path, mockUsageReport: GraphQLMockUsageReport) {
    ReportGenerator.generateReport(
        mockUsageReport.getCoverageOperations(),
        0L,
        0L,
        mockUsageReport.getSpecConfigs(),
        mockUsageReport.getCoverage(),
        absoluteCoverage = mockUsageReport.getAbsoluteCoverage(),
        reportFile = ctrfReportPath.toFile(),
        toolName = "Ralraro GraphQL ${VersionInfo.describe()}"
    )
}
