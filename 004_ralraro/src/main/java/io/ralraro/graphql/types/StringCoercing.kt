package io.ralraro.graphql.types

import graphql.language.AstPrinter
import graphql.language.StringValue
import graphql.language.Value
import graphql.schema.Coercing

class StringCoercing : Coercing<String, String> {
    override fun serialize(dataFetcherResult: Any): String {
        return stringify(dataFetcherResult)
    }

    /**
     * Variable values are reduced to their toString form, so any input type is accepted as a
     * string; an inline literal gives a string's text, or any other value's GraphQL form.
     */
    override fun parseValue(input: Any): String {
        return stringifyInput(input)
    }

    override fun parseLiteral(input: Any): String {
        return stringifyLiteral(input)
    }

    fun stringifyInput(value: Any) = value.toString()
    fun stringify(value: Any) = value.toString()
    fun stringifyLiteral(value: Any) = if (value is StringValue) value.value else if (value is Value<*>) AstPrinter.printAst(value) else value.toString()
}
