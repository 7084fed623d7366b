package io.ralraro.graphql.pattern

import io.ktor.http.quote
import io.ralraro.core.FailureReason
import io.ralraro.core.NonGenerativeTests
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONExample
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.specification.GraphQLFieldPattern
import io.ralraro.graphql.specification.getResponsePatternAgainstWithToValidateFields
import io.ralraro.graphql.stub.GraphQLRequestValue
import io.ralraro.graphql.value.GraphQLObjectValue
import kotlin.sequences.Sequence

data class GraphQLRequestPattern(
    override val pattern: Map<String, Pattern> = emptyMap(),
    override val typeAlias: String? = null,
    override val typeName: String = "",
    private val fieldName: String,
    private val operationType: String,
    private val enumPatterns: Map<String, Pattern>,
    private val selectedFields: List<GraphQLFieldValue>,
    private val responseObjectPatterns: List<JSONObjectPattern>,
    private val argumentsHavingDefaultValues: Set<String> = emptySet()
) : Pattern {
    val arguments = pattern

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return newBasedOn(row = Row(), resolver = resolver).map { it.value }
    }

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>,
    ): Result {
        // An exact example body is turned into a request pattern first, so it is compared field by
        // field instead of failing as a foreign type.
        if (otherPattern is ExactValuePattern && otherPattern.pattern is JSONObjectValue) {
            val exactMatchElseType = GraphQLRequestValue(otherPattern.pattern as JSONObjectValue).exactMatchElseType()
            return this.encompasses(exactMatchElseType, thisResolver, otherResolver)
        }

        return when (otherPattern) {
            is GraphQLRequestPattern -> {
                val thisArgs = JSONObjectPattern(this.arguments)
                val otherArgs = JSONObjectPattern(otherPattern.arguments)

                // Field name, arguments and selected fields must all agree; the first difference
                // is returned as the failure.
                if (fieldName != otherPattern.fieldName)
                    return Result.Failure(
                        thisResolver.mismatchMessages.mismatchMessage(
                            "field name $fieldName", otherPattern.fieldName
                        )
                    )

                val argsResult = thisArgs.encompasses(otherArgs, thisResolver, otherResolver)

                if(argsResult is Result.Failure) {
                    return argsResult
                }

                // Selected fields are compared as whole lists, so order and nesting both count.
                if (selectedFields != otherPattern.selectedFields)
                    return Result.Failure("Selected fields were different")

                Result.Success()
            }
            else -> Result.Failure(
                thisResolver.mismatchMessages.mismatchMessage(
                    "GraphQLRequestPattern",
                    otherPattern.typeAlias ?: "unknown type"
                )
            )
        }
    }

    override fun generate(resolver: Resolver): Value {
        val queryResolver = adaptObjectPatternsForGraphQLRequest(resolver, enumPatterns).wrapEnumPatternsInBareEnumValuePatterns()

        val argsClause = this.pattern.map { (key, pattern) ->
            val value = pattern.generate(queryResolver).let {
                if (it is JSONObjectValue) GraphQLObjectValue(it, enumPatterns.keys) else it
            }
            "$key: ${value.displayableValue()}"
        }.toList().joinToString(", ").let(::wrapInParentheses)

        // Only the first response object pattern drives the selection set; with none, the query
        // carries no braces after the field name.
        val (firstLevelKeys: String, keysClause: String) =
            responseObjectPatterns.firstOrNull()?.let {
                " " to keysClause(it, resolver)
            } ?: "" to ""

        // The query text is built as one string, then quoted and embedded as the "query" field so
        // the result parses as a JSON request body, e.g. {"query": "query { user(id: 10) { name }
        // }"}.
        return parsedJSONObject("""{ "query": ${"$operationType { $fieldName$argsClause$firstLevelKeys$keysClause }".quote()} }""")
    }

    private fun keysClause(pattern: JSONObjectPattern, resolver: Resolver): String =
        pattern.pattern.map { (responseKey, responseValuePattern) ->
            if (responseValuePattern !is GraphQLFieldPattern)
                throw ContractException("Expected ${responseValuePattern.pattern} to be a field type")

            val subPattern = responseValuePattern.pattern.getResponsePatternAgainstWithToValidateFields(resolver).firstOrNull()

            val arguments: String =
                responseValuePattern.arguments.entries.joinToString(", ") {(argumentName, argumentPattern) ->
                    val defaultValue = argumentPattern.defaultValue ?: argumentPattern.pattern.generate(resolver)
                    "$argumentName: ${defaultValue.displayableValue()}"
                }.let { if(it.isNotEmpty()) "($it)" else "" }

            val nestedPattern = if (subPattern != null)
                // Cycle prevention stops recursion when a response type refers back to itself, so
                // self-referencing types do not expand without end.
                resolver.withCyclePrevention(subPattern) { newResolver -> keysClause(subPattern, newResolver) }
            else ""

            responseKey + arguments to nestedPattern
        }.joinToString(prefix = "{ ", postfix = " }", separator = " ") { (prefix, suffix) ->
            prefix + (if (suffix.isBlank()) "" else " ") + suffix
        }



    private fun wrapInParentheses(it: String): String {
        // An empty or blank argument list yields no parentheses, so the query reads "user" rather
        // than "user()".
        if (it.trim().isEmpty()) return it

        return "($it)"
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        TODO("Not yet implemented")
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        // A GraphQLRequestValue is unwrapped to its body; anything that is not a JSON object with
        // a "query" field is a contract error rather than a match failure.
        val actualQuery: Value? = if (sampleData is GraphQLRequestValue)
            sampleData.requestBody
        else sampleData

        if (actualQuery !is JSONObjectValue)
            throw ContractException("Expected json object but got ${actualQuery?.toStringLiteral()}")

        return when (val query = actualQuery.findFirstChildByName("query")?.toStringLiteral()) {
            null -> throw ContractException("Expected query in json object ${actualQuery.toStringLiteral()}")
            else -> {
                val queryDetails = GraphQLRequestDetails.from(query)
                val arguments = queryDetails.arguments
                // Arguments are matched with optional keys, so a query may leave some out.
                val patternWithOptionality = this.pattern.addOptionality()

                if (queryDetails.operationType != this.operationType)
                    return Result.Failure(
                        "Expected operation ${this.operationType} but found operationType ${queryDetails.operationType}",
                        failureReason = FailureReason.IdentifierMismatch
                    )

                if (queryDetails.operationName != this.fieldName)
                    return Result.Failure(
                        "Expected name ${this.fieldName} but found name ${queryDetails.operationName}",
                        failureReason = FailureReason.IdentifierMismatch
                    )

                // An empty selectedFields list disables this check; otherwise any top-level field
                // in the query that the pattern does not know is rejected, while missing fields
                // are allowed here.
                if (selectedFields.isNotEmpty()) {
                    val queriedFields = queryDetails.selectedFields.map { it.name }.toSet()
                    val existingFields = selectedFields.map { it.name }.toSet()
                    val unexpectedFields = queriedFields - existingFields

                    if (unexpectedFields.isNotEmpty()) {
                        return Result.Failure(
                            "Fields ${unexpectedFields.joinToString(", ")} in the query $query were unexpected",
                            failureReason = FailureReason.IdentifierMismatch
                        )
                    }
                }

                val selectedFieldsResults = responseObjectPatterns.map { expectedSelectedFieldTypes ->
                    matchSelectedFields(
                        queryDetails.selectedFields,
                        query,
                        expectedSelectedFieldTypes,
                        resolver = resolver
                    ).breadCrumb("SELECTED-FIELDS")
                }

                // The query passes if it fits any one response object pattern; only when all fail
                // are the failures combined.
                val selectedFieldsResult =
                    if(selectedFieldsResults.any { it is Result.Success })
                        Result.Success()
                    else Result.fromResults(selectedFieldsResults)

                if(selectedFieldsResult is Result.Failure) return selectedFieldsResult

                // Enum patterns are wrapped so bare enum literals in the query, such as ACTIVE
                // without quotes, are accepted.
                val queryResolver = adaptObjectPatternsForGraphQLRequest(resolver, enumPatterns).wrapEnumPatternsInBareEnumValuePatterns()

                patternWithOptionality.matches(arguments, queryResolver)
            }
        }
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        val exactMatchPattern = row.exactPatternFromRow(resolver)

        // An exact pattern from the row's example comes first; generated variants that it already
        // encompasses are dropped, so the example is not repeated.
        return (exactMatchPattern?.let{ sequenceOf(HasValue(it)) } ?: emptySequence()) +
                generatedSequences(row, resolver) { pattern, row, resolver ->
                    JSONObjectPattern(pattern).newBasedOn(row, resolver)
                }.filter { roughCopy ->
                    roughCopy.withDefault(true) { copy ->
                        exactMatchPattern?.doesNotMatchOriginalTest(resolver, copy) ?: true
                    }
                }
    }

    private fun Pattern.doesNotMatchOriginalTest(
        resolver: Resolver,
        copy: Pattern
    ): Boolean {
        val resolver = resolver.graphQLResolver().wrapEnumPatternsInBareEnumValuePatterns()
        return this.encompasses(copy, resolver, resolver) is Result.Failure
    }

    private fun Row.exactPatternFromRow(resolver: Resolver): Pattern? {
        // Non-generative runs skip the exact example pattern, leaving only the generated
        // sequences.
        if (resolver.generation == NonGenerativeTests) return null

        return (requestBodyJSONExample?.jsonObject as? JSONObjectValue)?.let {
            when {
                // Only request bodies containing a "query" field are read as GraphQL examples.
                it.jsonObject.containsKey("query") -> {
                    GraphQLRequestValue(it).exactMatchElseType()
                }
                else -> null
            }
        }
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        return generatedSequences(row, resolver) { pattern, row, resolver ->
            JSONObjectPattern(pattern).negativeBasedOn(row, resolver)
        }.map {
            // Negative variants from the argument object are passed through unchanged.
            it.ifHasValue { it }
        }
    }

    private fun generatedSequences(
        row: Row,
        resolver: Resolver,
        mapper: (Map<String, Pattern>, Row, Resolver) -> Sequence<ReturnValue<Pattern>>
    ): Sequence<ReturnValue<Pattern>> {
        val newResolver = resolver.graphQLResolver().wrapEnumPatternsInBareEnumValuePatterns()
        // When the row holds a query, its parsed arguments become the request body example, so
        // generation reuses the example's argument values.
        val newRow = if (row.containsField("query")) {
            val query = row.getField("query")
            val arguments = GraphQLRequestDetails.from(query).arguments
            val queryRow = Row(mapOf("(REQUEST-BODY)" to arguments.toStringLiteral())).let {
                it.copy(requestBodyJSONExample = JSONExample(arguments, it))
            }
            queryRow
        } else {
            row
        }

        // arguments with default values or nullable types are marked optional with a trailing "?"
        val argPatterns = arguments.map { (key, value) ->
            val dereferencedPattern = value.resolvedHop(newResolver)
            // A key is marked optional with "?" when it has a default value or its type is a
            // nullable AnyPattern; e.g. "limit" with a default becomes "limit?".
            val optionalityAnnotation = key.takeIf {
                !argumentsHavingDefaultValues.contains(key)
                    && (dereferencedPattern !is AnyPattern || !dereferencedPattern.isNullable())
            } ?: "$key?"
            optionalityAnnotation to value
        }.toMap()

        return mapper.invoke(argPatterns, newRow, newResolver).map {
            it.ifValue {
                val argumentsPattern = it as JSONObjectPattern
                // The "?" markers exist only for JSONObjectPattern generation and are removed
                // again, so the resulting patterns keep the plain argument names.
                argumentsPattern.copy(pattern = argumentsPattern.pattern.mapKeys { nameToStripSuffixFrom ->
                    nameToStripSuffixFrom.key.removeSuffix("?")
                })
            }
        }.let { argumentsPatterns ->
            if(responseObjectPatterns.isEmpty())
                // Without response object patterns, only the arguments change and the selection
                // stays as it was.
                argumentsPatterns.map {
                    it.ifValue {
                        this.copy(pattern = it.pattern)
                    }
                }
            else
                argumentsPatterns.map { argumentsPattern ->
                    responseObjectPatterns.asSequence().map { objectPattern ->
                        argumentsPattern.ifValue {
                            // Each argument variant is paired with every response object pattern,
                            // yielding one request per combination, each pinned to a single
                            // response pattern and its selected fields.
                            this.copy(
                                pattern = it.pattern,
                                selectedFields = objectPattern.fieldValues(newResolver),
                                responseObjectPatterns = listOf(objectPattern)
                            )
                        }
                    }
                }.flatten()
        }
    }

    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)
    internal fun JSONObjectPattern.fieldValues(resolver: Resolver): List<GraphQLFieldValue> =
        this.pattern.map { (key, valuePattern) ->
            if (valuePattern is GraphQLFieldPattern) {
                // Only arguments that declare a default are recorded for a field; the others are
                // left out of the field value.
                val defaultArguments: Map<String, Value> = valuePattern.arguments.filterValues { it.defaultValue != null }.mapValues {
                    it.value.defaultValue!!
                }

                valuePattern.pattern.resolvedHop(resolver).let { fieldType ->
                    when (fieldType) {
                        is JSONObjectPattern -> GraphQLFieldValue(key, defaultArguments, fieldType.fieldValues(resolver))
                        is ListPattern -> fieldType.listFieldValue(key, resolver, defaultArguments)
                        is AnyPattern -> fieldType.anyFieldValue(key, resolver, defaultArguments)
                        else -> GraphQLFieldValue(key, defaultArguments, emptyList())
                    }
                }

            } else GraphQLFieldValue(key, emptyMap(), emptyList())
        }

    private fun ListPattern.listFieldValue(
        key: String,
        resolver: Resolver,
        defaultArguments: Map<String, Value>
    ): GraphQLFieldValue {
        // A list field takes its nested selection from its item type after one alias hop.
        return when (val itemPattern = this.pattern.resolvedHop(resolver)) {
            is JSONObjectPattern -> GraphQLFieldValue(
                key,
                defaultArguments,
                itemPattern.fieldValues(resolver)
            )

            is AnyPattern -> itemPattern.anyFieldValue(key, resolver, defaultArguments)
            else -> GraphQLFieldValue(key, defaultArguments, emptyList())
        }
    }

    private fun AnyPattern.anyFieldValue(
        key: String,
        resolver: Resolver,
        defaultArguments: Map<String, Value>
    ): GraphQLFieldValue {
        // For a union-like AnyPattern, a list member is tried before an object member; with
        // neither, the field has no nested selection.
        return this.pattern.firstNotNullOfOrNull {
            (it.resolvedHop(resolver) as? ListPattern)
        }?.let {
            it.listFieldValue(key, resolver, defaultArguments)
        } ?: this.pattern.firstNotNullOfOrNull {
            (it.resolvedHop(resolver) as? JSONObjectPattern)
        }?.let {
            GraphQLFieldValue(key, defaultArguments, it.fieldValues(resolver))
        } ?: GraphQLFieldValue(key, defaultArguments, emptyList())
    }
}
