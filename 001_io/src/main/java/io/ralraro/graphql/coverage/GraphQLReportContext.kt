/*
 * Bundles test records, specifications, configuration and a test type label as the input that
 * CoverageReportGenerator reads.
 */
package io.ralraro.graphql.coverage

import io.ralraro.core.RalraroConfig
import io.ralraro.graphql.contract.GraphQLSpecification
import io.ralraro.graphql.negative.GraphQLTestResultRecord

/**
 * Wraps GraphQL-specific data structures for report generation.
 */
data class GraphQLReportContext(
    val testResultRecords: List<GraphQLTestResultRecord>,
    val specifications: List<GraphQLSpecification>,
    val ralraroConfig: RalraroConfig,
    val testType: String,
) {
    /**
     * Pairs each specification with its operationSet, and the Set drops pairs that compare equal.
     */
    fun getSpecificationSet(): Set<SpecWithOperations> {
        return specifications
            .map { specification -> SpecWithOperations(specification, specification.operationSet) }
            .toSet()
    }
}
