/*
 * Identifies a GraphQL operation by type and name, joined with a dot in qualifiedName.
 */
package io.ralraro.graphql.query

data class OperationIdentifier(val operationType: String, val operationName: String) {
    /**
     * Splits on dots, so "query.getUser" gives (query, getUser) and "a.b.c" drops b; text with no
     * dot uses the whole string for both parts.
     */
    constructor(text: String) : this(text.split(".").first(), text.split(".").last())

    val qualifiedName = "$operationType.$operationName"

    override fun toString(): String =
        "GraphQLOperationIdentifier(operationType=$operationType, operationName=$operationName)"
}
