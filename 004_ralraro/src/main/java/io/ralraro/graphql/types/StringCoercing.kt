package io.ralraro.graphql.types

import graphql.schema.Coercing

class StringCoercing : Coercing<String, String> {
    override fun serialize(dataFetcherResult: Any): String {
        return stringify(dataFetcherResult)
    }

    /**
     * Variable values and inline literals are both reduced to their toString form, so any input
     * type is accepted as a string.
     */
    override fun parseValue(input: Any): String {
        return stringifyInput(input)
    }

    override fun parseLiteral(input: Any): String {
        return stringifyLiteral(input)
    }

    fun stringifyInput(value: Any) = value.toString()
    fun stringify(value: Any) = value.toString()
    fun stringifyLiteral(value: Any) = value.toString()
}
