package io.ralraro.graphql.query

/**
 * qualifiedName joins the two parts with a dot, e.g. "query" and "getPet" give "query.getPet".
 */
data class GraphQLOperationIdentifier(val operationType: String, val operationName: String) {
    val qualifiedName: String = "$operationType.$operationName"

    /** Parses a qualified name like "query.getPet" into an identifier. */
    constructor(qualifiedName: String) : this(
        qualifiedName.split(".").first(),
        qualifiedName.split(".").last()
    )
}
