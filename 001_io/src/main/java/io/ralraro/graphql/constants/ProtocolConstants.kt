/*
 * Declares the protocol identifier string shared as a top-level constant.
 */
package io.ralraro.graphql.constants

const val PROTOCOL_NAME = "graphql"
