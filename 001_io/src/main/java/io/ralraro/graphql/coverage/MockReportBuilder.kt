/*
 * Collects mock usage records and specifications in batches and turns them into a mock usage
 * coverage report. buildReport copies the current records, labels the context "Mock" and passes it
 * to CoverageReportGenerator. The builder keeps its lists, so a later call includes everything
 * added so far.
 */
package io.ralraro.graphql.coverage

import io.ralraro.core.RalraroConfig
import io.ralraro.graphql.contract.GraphQLSpecification
import io.ralraro.graphql.negative.GraphQLTestResultRecord

/**
 * Builder for constructing GraphQL mock usage reports with coverage metrics.
 */
class MockReportBuilder(
    private val config: RalraroConfig
) {
    private val testResults = mutableListOf<GraphQLTestResultRecord>()
    private val specifications = mutableListOf<GraphQLSpecification>()

    fun addTestResults(records: List<GraphQLTestResultRecord>) {
        testResults.addAll(records)
    }

    fun addSpecifications(specs: List<GraphQLSpecification>) {
        specifications.addAll(specs)
    }

    fun buildReport(): GraphQLMockUsageReport {
        // Keeps the first specification for each examplesDir and drops later ones.
        val context = GraphQLReportContext(
            testType = "Mock",
            testResultRecords = testResults.toList(),
            specifications = specifications.distinctBy { it.examplesDir },
            ralraroConfig = config
        )
        
        val coverageEntries = CoverageReportGenerator(context).buildCoverageReport()
        return GraphQLMockUsageReport(coverageEntries)
    }
}
