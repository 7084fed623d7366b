/*
 * Lowercase operation keywords, matched against schema-block operation names.
 */
package io.ralraro.graphql.model

class OperationType {
    companion object {
        const val QUERY = "query"
        const val MUTATION = "mutation"
    }
}
