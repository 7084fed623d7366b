/*
 * Declares an empty class with no members or behavior.
 */
package io.ralraro.graphql.coverage

@Suppress("unused")
class ReportPlaceholder
