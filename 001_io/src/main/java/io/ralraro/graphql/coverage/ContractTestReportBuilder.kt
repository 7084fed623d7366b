/*
 * Collects contract test results and specifications, then turns them into a coverage report.
 * Callers add records one at a time and specifications in batches, in any order, before calling
 * buildReport. buildReport copies the results, drops specifications with a repeated examplesDir,
 * and hands a context to CoverageReportGenerator.
 */
package io.ralraro.graphql.coverage

import io.ralraro.core.RalraroConfig
import io.ralraro.graphql.contract.GraphQLSpecification
import io.ralraro.graphql.negative.GraphQLTestResultRecord

/**
 * Builder for constructing GraphQL contract test reports with coverage metrics.
 */
class ContractTestReportBuilder(
    private val config: RalraroConfig
) {
    private val testResults = mutableListOf<GraphQLTestResultRecord>()
    private val specifications = mutableListOf<GraphQLSpecification>()

    fun addTestResult(record: GraphQLTestResultRecord) {
        testResults.add(record)
    }

    fun addSpecifications(specs: List<GraphQLSpecification>) {
        specifications.addAll(specs)
    }

    fun buildReport(): GraphQLCoverageReport {
        // The first specification for each examplesDir is kept, and later duplicates are dropped.
        val context = GraphQLReportContext(
            testType = "ContractTest",
            testResultRecords = testResults.toList(),
            specifications = specifications.distinctBy { it.examplesDir },
            ralraroConfig = config
        )
        
        val coverageEntries = CoverageReportGenerator(context).buildCoverageReport()
        return GraphQLCoverageReport(coverageEntries)
    }
}
