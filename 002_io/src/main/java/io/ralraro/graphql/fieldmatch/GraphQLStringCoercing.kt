package io.ralraro.graphql.fieldmatch

import graphql.language.AstPrinter
import graphql.language.StringValue
import graphql.language.Value
import graphql.schema.Coercing

/**
 * Treats every scalar as text in every direction (a value's toString(), a literal's plain value),
 * so no value is rejected for its type.
 */
class GraphQLStringCoercing : Coercing<Any, Any> {
        fun serializeToString(value: Any): String {
            return value.toString()
        }

        fun parseValueToString(value: Any): String {
            return value.toString()
        }

        // A literal arrives as a syntax-tree value: a string gives its text, any other its GraphQL
        // form.
        fun parseLiteralToString(value: Any): String {
            return if (value is StringValue) value.value else if (value is Value<*>) AstPrinter.printAst(value) else value.toString()
        }

    override fun serialize(dataFetcherResult: Any): Any {
        return serializeToString(dataFetcherResult)
    }

    override fun parseValue(input: Any): Any {
        return parseValueToString(input)
    }

    override fun parseLiteral(input: Any): Any {
        return parseLiteralToString(input)
    }
}
