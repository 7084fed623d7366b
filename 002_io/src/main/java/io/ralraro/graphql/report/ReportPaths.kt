/*
 * Relative output directory path for GraphQL reports.
 */
package io.ralraro.graphql.report

object ReportPaths {
    const val REPORT_DIRECTORY = "build/reports/ralraro/graphQL"
}
