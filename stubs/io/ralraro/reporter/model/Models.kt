// Stand-in for the outside reporter library's test outcome and operation models.
package io.ralraro.reporter.model

import io.ralraro.reporter.internal.dto.spec.operation.APIOperation

enum class TestResult {
    Success, Failed
}

data class GraphQLAPIOperation(val operationType: String, val operationName: String, val responseStatus: Int) : APIOperation {
    override fun displayName(): String = "$operationType $operationName -> $responseStatus"
}
