package io.ralraro.graphql.stub

import graphql.language.AstPrinter
import graphql.language.StringValue
import graphql.language.Value
import graphql.schema.Coercing

/**
 * Every custom scalar is treated as a plain string in both directions.
 */
class CustomScalarCoercing : Coercing<String, String> {
    override fun serialize(dataFetcherResult: Any): String {
        return dataFetcherResult.toString()
    }

    override fun parseValue(input: Any): String {
        return input.toString()
    }

    // A literal arrives as a syntax-tree value: a string gives its text, any other its GraphQL form.
    override fun parseLiteral(input: Any): String {
        return if (input is StringValue) input.value else if (input is Value<*>) AstPrinter.printAst(input) else input.toString()
    }
}
