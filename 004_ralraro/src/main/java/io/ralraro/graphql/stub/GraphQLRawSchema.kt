/*
 * Pairs a GraphQL schema file's path with its text.
 */
package io.ralraro.graphql.stub

data class GraphQLRawSchema(val path: String, val content: String)
