/*
 * Bundles a field name with its request and response patterns into one data value whose equality
 * compares all three.
 */
package io.ralraro.graphql.specification

import io.ralraro.graphql.pattern.GraphQLRequestPattern
import io.ralraro.graphql.pattern.GraphQLResponsePattern

data class GraphQLFieldOperation(val fieldName: String, val requestPattern: GraphQLRequestPattern, val responsePattern: GraphQLResponsePattern)
