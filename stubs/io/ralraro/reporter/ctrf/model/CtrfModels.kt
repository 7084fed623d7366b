// Stand-in for the outside reporter library's CTRF (Common Test Report Format) record contract.
package io.ralraro.reporter.ctrf.model

import io.ralraro.reporter.internal.dto.spec.operation.APIOperation
import io.ralraro.reporter.model.TestResult

data class CtrfTestMetadata(val requestBody: String, val responseBody: String, val retryCount: Int, val flakyFailCount: Int)

interface CtrfTestResultRecord {
    val duration: Long
    val specification: String?
    val result: TestResult
    val rawStatus: String?
    val isWip: Boolean
    val repository: String?
    val branch: String?
    val testType: String
    val operation: APIOperation

    fun testName(): String
    fun testMessage(): String
    fun extraFields(): CtrfTestMetadata
    fun tags(): List<String>
}
