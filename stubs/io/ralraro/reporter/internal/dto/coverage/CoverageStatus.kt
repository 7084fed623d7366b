// Stand-in for the outside reporter library's coverage status.
package io.ralraro.reporter.internal.dto.coverage

enum class CoverageStatus {
    COVERED, NOT_COVERED
}
