/*
 * Builds one coverage entry for each operation of each specification that has an examples
 * directory. Each entry carries the test result records whose specification path resolves to that
 * directory and whose operations include it. An operation with no matching record is NOT_TESTED
 * for contract tests and NOT_USED for mocks. The spec config for each entry comes from the
 * context's ralraroConfig.
 */
package io.ralraro.graphql.coverage

import io.ralraro.graphql.negative.GraphQLTestResultRecord
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.reporter.model.SpecType
import java.io.File

class CoverageReportGenerator(private val source: GraphQLReportContext) {
    fun buildCoverageReport(): List<CoverageReportOperation<GraphQLAPIOperation, GraphQLTestResultRecord>> {
        return source.specificationSet.flatMap { specificationWithOperations ->
            specificationWithOperations.operations.mapNotNull { operation ->
                val specFile = specificationWithOperations.specification.examplesDir?.let(::File) ?: return@mapNotNull null
                val matchingResults = source.testResultRecords.filter { record ->
                    record.matchesSpecFile(specFile) && record.operations.contains(operation)
                }
                CoverageReportOperation(
                    operation = operation,
                    specConfig = specFile.getCtrfSpecConfig(),
                    coverageStatus = if (matchingResults.isEmpty()) getUnusedCoverageStatus() else CoverageStatus.COVERED,
                    inclusionStatus = isOperationInScope(),
                    omittedStatus = OmittedStatus.NONE,
                    testResultRecords = matchingResults
                )
            }
        }
    }

    // Every operation is reported as in scope.
    private fun isOperationInScope(): Boolean {
        return true
    }

    /**
     * Evaluated only when an operation has no matching records, so an unsupported test type throws
     * only in that case, not for fully covered specs.
     */
    private fun getUnusedCoverageStatus(): CoverageStatus =
        when (source.testType) {
            "ContractTest" -> CoverageStatus.NOT_TESTED
            "Mock" -> CoverageStatus.NOT_USED
            else -> throw IllegalStateException("Unsupported GraphQL test type: ${source.testType}")
        }

    private fun File.getCtrfSpecConfig(): CtrfSpecConfig =
        source.ralraroConfig.getCtrfSpecConfig(
            specFile = this,
            testType = source.testType,
            specificationType = RalraroProtocol.GRAPHQL.key,
            specType = SpecType.GRAPHQL.value,
        )

    private fun GraphQLTestResultRecord.matchesSpecFile(specFile: File): Boolean {
        // A record with no specification path never matches any spec file.
        val recordSpecification = this.specification ?: return false
        val recordSpecFile = File(recordSpecification)
        return try {
            // Canonical paths resolve symlinks and relative segments, but computing them can throw
            // IOException; the fallback then compares normalized absolute paths.
            recordSpecFile.canonicalFile == specFile.canonicalFile
        } catch (e: Exception) {
            recordSpecFile.absoluteFile.normalize() == specFile.absoluteFile.normalize()
        }
    }
}
