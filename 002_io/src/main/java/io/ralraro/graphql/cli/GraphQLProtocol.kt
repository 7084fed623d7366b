/*
 * Holds the GraphQL protocol name as a compile-time constant.
 */
package io.ralraro.graphql.cli

object GraphQLProtocol {
    const val protocol: String = "GraphQL"
}
