/*
 * Names the three execution modes passed along when GraphQL license use is recorded.
 */
package io.ralraro.graphql.license

enum class ExecutionMode {
    TEST, STUB, EXAMPLE
}
