package io.ralraro.graphql.stub

import graphql.schema.Coercing

/**
 * Every custom scalar is treated as a plain string in both directions.
 */
class CustomScalarCoercing : Coercing<String, String> {
    override fun serialize(dataFetcherResult: Any): String {
        return dataFetcherResult.toString();
    }

    override fun parseValue(input: Any): String {
        return input.toString()
    }

    override fun parseLiteral(input: Any): String {
        return input.toString()
    }
}
