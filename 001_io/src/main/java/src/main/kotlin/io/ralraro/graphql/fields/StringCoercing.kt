package io.ralraro.graphql.fields

import graphql.schema.Coercing

/**
 * Treats any input as a string through toString, so values of any scalar kind are accepted without
 * validation.
 */
class StringCoercing : Coercing<String, String> {
    override fun serialize(dataFetcherResult: Any): String {
        return dataFetcherResult.toString()
    }

    override fun parseValue(input: Any): String {
        return input.toString()
    }

    override fun parseLiteral(input: Any): String {
        return input.toString()
    }
}
