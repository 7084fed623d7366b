/*
 * Holds the operation-type keywords as string constants.
 */
package io.ralraro.graphql.query

class GraphQLOperationType {
    companion object {
        const val query = "query"
        const val mutation = "mutation"
    }
}
