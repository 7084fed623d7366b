/*
 * Protocol name, reported as GraphQLValidator's name.
 */
package io.ralraro.graphql.cli

const val PROTOCOL_NAME: String = "GraphQL"
