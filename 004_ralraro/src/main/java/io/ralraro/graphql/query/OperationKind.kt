/*
 * Holds the GraphQL operation-type keywords "query" and "mutation" as compile-time constants.
 */
package io.ralraro.graphql.query

class OperationKind {
    companion object {
        const val QUERY = "query"
        const val MUTATION = "mutation"
    }
}
