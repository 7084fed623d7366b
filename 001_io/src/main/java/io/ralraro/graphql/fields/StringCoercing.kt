package io.ralraro.graphql.fields

import graphql.language.AstPrinter
import graphql.language.StringValue
import graphql.language.Value
import graphql.schema.Coercing

/**
 * Treats any input as a string (a value through toString, a literal by its plain value), so values
 * of any scalar kind are accepted without validation.
 */
class StringCoercing : Coercing<String, String> {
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
