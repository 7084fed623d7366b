/*
 * Holds the per-operation coverage entries from a contract test run and derives summary figures
 * from them. The core report helpers compute coverage and absoluteCoverage once, at construction,
 * while specConfigs is recomputed on each access.
 */
package io.ralraro.graphql.coverage

import io.ralraro.core.report.calculateAbsoluteCoverage
import io.ralraro.core.report.calculateCoverage
import io.ralraro.graphql.negative.GraphQLTestResultRecord
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.model.GraphQLAPIOperation

/**
 * Represents coverage metrics for GraphQL contract tests.
 */
data class GraphQLCoverageReport(
    val coverageOperations: List<CoverageReportOperation<GraphQLAPIOperation, GraphQLTestResultRecord>>,
) {
    val coverage = coverageOperations.calculateCoverage()
    val absoluteCoverage = coverageOperations.calculateAbsoluteCoverage()
    val specConfigs: List<CtrfSpecConfig>
        get() = coverageOperations.map { report -> report.specConfig }.distinct()
}
