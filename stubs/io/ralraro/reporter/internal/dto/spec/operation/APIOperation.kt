// Stand-in for the outside reporter library's operation of a test record.
package io.ralraro.reporter.internal.dto.spec.operation

interface APIOperation {
    fun displayName(): String
}
