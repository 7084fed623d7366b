/*
 * Names an operation as type.name; the string constructor takes the first and last dot-separated
 * parts.
 */
package io.ralraro.graphql.model

data class GraphQLOperationIdentifier(val operationType: String, val operationName: String) {
    val id: String = "$operationType.$operationName"

    constructor(name: String) : this(name.split(".").first(), name.split(".").last())
}
