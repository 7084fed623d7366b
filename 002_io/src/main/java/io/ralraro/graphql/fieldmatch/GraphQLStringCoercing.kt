package io.ralraro.graphql.fieldmatch

import graphql.schema.Coercing

/**
 * Treats every scalar as its toString() text in every direction, so no value is rejected for its
 * type.
 */
class GraphQLStringCoercing : Coercing<Any, Any> {
        fun serializeToString(value: Any): String {
            return value.toString()
        }

        fun parseValueToString(value: Any): String {
            return value.toString()
        }

        fun parseLiteralToString(value: Any): String {
            return value.toString()
        }

    override fun serialize(dataFetcherResult: Any): Any {
        return serializeToString(dataFetcherResult)
    }

    override fun parseValue(input: Any): Any {
        return parseValueToString(input)
    }

    override fun parseLiteral(input: Any): Any {
        // The !! throws on a null literal.
        return parseLiteralToString(input!!)
    }
}
