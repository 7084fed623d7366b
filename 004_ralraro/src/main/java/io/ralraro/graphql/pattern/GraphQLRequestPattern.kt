/*
 * Matches, generates and varies GraphQL request bodies, which are JSON objects whose "query" field
 * holds an operation string. matches parses that string with GraphQLRequestDetails and checks it
 * in a fixed order: operation type, operation name, top-level selected field names, the selection
 * set against the response object patterns, and finally the argument values. generate goes the
 * other way, turning argument patterns and the first response object pattern into a query string.
 * newBasedOn and negativeBasedOn both go through generatedSequences, which marks optional
 * arguments with a trailing "?", strips the mark from the results, and makes one copy per response
 * object pattern. The top-level functions convert graphql-java literals to core values, and
 * recursively check a request's selection set against the response types.
 */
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
import io.ralraro.graphql.contract.ObjectTypePattern
import io.ralraro.graphql.contract.resolveJsonObjectPatterns
import io.ralraro.graphql.fieldmatch.GraphQLQueryValue
import io.ralraro.graphql.query2.GraphQLFieldValue
import io.ralraro.graphql.query2.GraphQLRequestDetails
import io.ralraro.graphql.query2.isNullablePattern
import io.ralraro.graphql.query2.matchQueryFields
import io.ralraro.graphql.query2.toJsonObjectPattern
import io.ralraro.graphql.query2.toNullableKeyResolver
import io.ralraro.graphql.query2.withEnumPatterns
import io.ralraro.graphql.value.KeyedJsonObjectValue
import kotlin.sequences.Sequence
import graphql.language.ArrayValue
import graphql.language.BooleanValue
import graphql.language.EnumValue
import graphql.language.FloatValue
import graphql.language.IntValue
import graphql.language.NullValue
import graphql.language.ObjectValue
import graphql.language.StringValue
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.NumberValue
import io.ralraro.graphql.value.BareValue

/**
 * Argument patterns live in pattern, keyed by argument name. Copies made by generatedSequences
 * hold exactly one response object pattern, with selectedFields derived from it.
 */
data class GraphQLOperationPattern(
    override val pattern: Map<String, Pattern> = emptyMap(),
    override val typeAlias: String? = null,
    override val typeName: String = "",
    private val fieldName: String,
    private val operationType: String,
    private val enumPatterns: Map<String, Pattern> = emptyMap(),
    private val selectedFields: List<GraphQLFieldValue> = emptyList(),
    private val responseObjectPatterns: List<JSONObjectPattern>,
    private val argumentsHavingDefaultValues: Set<String> = emptySet()
) : Pattern {
    /**
     * Alias of pattern, read by encompasses on both this pattern and the other one.
     */
    val arguments = pattern

    /**
     * Uses an empty Row and keeps only the wrapped patterns from the ReturnValue results.
     */
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return newBasedOn(row = Row(), resolver = resolver).map { it.value }
    }

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>,
    ): Result {
        // An exact JSON example is first turned into a pattern by exactMatchElseType, then
        // compared through a recursive call to this method.
        if (otherPattern is ExactValuePattern && otherPattern.pattern is JSONObjectValue) {
            val exactMatchElseType = GraphQLQueryValue(otherPattern.pattern).exactMatchElseType()
            return this.encompasses(exactMatchElseType, thisResolver, otherResolver)
        }

        return when (otherPattern) {
            is GraphQLOperationPattern -> {
                val thisArgs = JSONObjectPattern(this.arguments)
                val otherArgs = JSONObjectPattern(otherPattern.arguments)

                // Field names must be equal before arguments are compared; otherwise the result is
                // a mismatch message.
                if (fieldName != otherPattern.fieldName)
                    return Result.Failure(
                        thisResolver.mismatchMessages.mismatchMessage(
                            "field name $fieldName", otherPattern.fieldName
                        )
                    )

                // Arguments are compared as plain JSON object patterns, and the first failure is
                // returned as it is.
                val argsResult = thisArgs.encompasses(otherArgs, thisResolver, otherResolver)

                if(argsResult is Result.Failure) {
                    return argsResult
                }

                // Uses list equality, so the order of the selected fields also matters, not just
                // which fields are present.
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

    /**
     * Builds the query text and wraps it in JSON. For example, operation "query", field "user", an
     * id argument generated as 5 and a response pattern with "name" give {"query": "query {
     * user(id: 5) { name } }"}.
     */
    override fun generate(resolver: Resolver): Value {
        val queryResolver = toNullableKeyResolver(resolver).withEnumPatterns()

        val argsClause = this.pattern.map { (key, pattern) ->
            val value = pattern.generate(queryResolver).let {
                // Object-valued arguments are wrapped together with the enum pattern keys before
                // displayableValue is called.
                if (it is JSONObjectValue) KeyedJsonObjectValue(it, enumPatterns.keys) else it
            }
            "$key: ${value.displayableValue()}"
        }.joinToString(", ").let(::wrapInParentheses)

        // Only the first response object pattern is used. With none, both parts are empty and the
        // query has no selection set.
        val (firstLevelKeys: String, keysClause: String) =
            responseObjectPatterns.firstOrNull()?.let {
                " " to keysClause(it, resolver)
            } ?: "" to ""

        // quote() escapes the query text and surrounds it with quotes, so that it can be embedded
        // as a JSON string value.
        return parsedJSONObject("""{ "query": ${"$operationType { $fieldName$argsClause$firstLevelKeys$keysClause }".quote()} }""")
    }

    /**
     * Recursively renders a selection set such as "{ name address { city } }". A field that
     * resolves to no object pattern becomes a leaf, and its arguments are rendered as "(a: 1, b:
     * 2)".
     */
    private fun keysClause(pattern: JSONObjectPattern, resolver: Resolver): String =
        pattern.pattern.mapNotNull { (responseKey, responseValuePattern) ->
            if (responseValuePattern !is ObjectTypePattern)
                // Every response field must be an ObjectTypePattern; any other kind aborts
                // generation.
                throw ContractException("Expected ${responseValuePattern.pattern} to be a field type")

            // Only the first object pattern that resolves is expanded, so only one member of a
            // union-like type is selected.
            val subPattern = resolveJsonObjectPatterns(responseValuePattern.pattern, resolver).firstOrNull()

            // A declared default is preferred over a generated value, which keeps generated
            // requests deterministic wherever defaults exist.
            val arguments: String =
                responseValuePattern.arguments.entries.joinToString(", ") {(argumentName, argumentPattern) ->
                    val defaultValue = argumentPattern.defaultValue ?: argumentPattern.pattern.generate(resolver)
                    "$argumentName: ${defaultValue.displayableValue()}"
                }.let { if(it.isNotEmpty()) "($it)" else "" }

            // A field whose type is already being expanded is left out, so self-referencing types end.
            if (subPattern != null && resolver.isCycle(subPattern.typeAlias ?: "")) return@mapNotNull null

            // Recursion runs under withCyclePrevention, which is what lets the isCycle check above
            // recognise a type that is already being expanded.
            val nestedPattern = if (subPattern != null)
                resolver.withCyclePrevention(subPattern) { newResolver -> keysClause(subPattern, newResolver) }
            else ""

            // Pairs the key plus its arguments with the nested clause; the joiner adds a space
            // between them only when the nested clause is non-blank.
            responseKey + arguments to nestedPattern
        }.joinToString(prefix = "{ ", postfix = " }", separator = " ") { (prefix, suffix) ->
            prefix + (if (suffix.isBlank()) "" else " ") + suffix
        }



    /**
     * A blank argument list is returned unchanged, so an operation without arguments gets no "()".
     */
    private fun wrapInParentheses(joinedArguments: String): String {
        if (joinedArguments.trim().isEmpty()) return joinedArguments

        return "($joinedArguments)"
    }

    /**
     * Calling this throws NotImplementedError.
     */
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        TODO("Not yet implemented")
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        // A GraphQLQueryValue is unwrapped to its body; anything that is not a JSON object with
        // a "query" field is a contract error rather than a match failure.
        val actualQuery: Value? = if (sampleData is GraphQLQueryValue)
            sampleData.jsonObjectValue
        else sampleData

        if (actualQuery !is JSONObjectValue)
            throw ContractException("Expected json object but got ${actualQuery?.toStringLiteral()}")

        // The query string is taken from the first child named "query". If it is missing, a
        // ContractException is thrown rather than a failure being returned.
        return when (val query = actualQuery.findFirstChildByName("query")?.toStringLiteral()) {
            null -> throw ContractException("Expected query in json object ${actualQuery.toStringLiteral()}")
            else -> {
                // The same parsed details feed the checks on operation type, operation name,
                // selected fields and arguments below.
                val queryDetails = GraphQLRequestDetails.parse(query)
                val arguments = queryDetails.arguments
                // Argument patterns are converted by toJsonObjectPattern here and are only used in
                // the final argument match.
                val patternWithOptionality = toJsonObjectPattern(this.pattern)

                if (queryDetails.operationType != this.operationType)
                    return Result.Failure(
                        "Expected operation ${this.operationType} but found operationType ${queryDetails.operationType}",
                        failureReason = FailureReason.IdentifierMismatch
                    )

                // The operation name parsed from the query is compared with this pattern's
                // fieldName.
                if (queryDetails.operationName != this.fieldName)
                    return Result.Failure(
                        "Expected name ${this.fieldName} but found name ${queryDetails.operationName}",
                        failureReason = FailureReason.IdentifierMismatch
                    )

                // Only top-level names are checked, and only extra names fail here. For example, a
                // query selecting {id, name, age} against {id, name} reports "age". Leaving out
                // expected fields is not caught at this step.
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

                // One result is produced per response object pattern. The selection passes if any
                // one of them accepts it; otherwise all the failures are combined.
                val selectedFieldsResults = responseObjectPatterns.map { expectedSelectedFieldTypes ->
                    matchQueryFields(
                        queryDetails.selectedFields,
                        query,
                        expectedSelectedFieldTypes,
                        resolver = resolver
                    ).breadCrumb("SELECTED-FIELDS")
                }

                val selectedFieldsResult =
                    if(selectedFieldsResults.any { it is Result.Success })
                        Result.Success()
                    else Result.fromResults(selectedFieldsResults)

                if(selectedFieldsResult is Result.Failure) return selectedFieldsResult

                // Arguments are matched last, with the same nullable-key and enum resolver that
                // generation uses.
                val queryResolver = toNullableKeyResolver(resolver).withEnumPatterns()

                patternWithOptionality.matches(arguments, queryResolver)
            }
        }
    }

    /**
     * An exact pattern taken from the row's example, if there is one, comes first. Generated
     * variants that this exact pattern encompasses are then filtered out, so the same test is not
     * produced twice.
     */
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        val exactMatchPattern = row.exactPatternFromRow(resolver)

        return (exactMatchPattern?.let{ sequenceOf(HasValue(it)) } ?: emptySequence()) +
                generatedSequences(row, resolver) { pattern, row, resolver ->
                    JSONObjectPattern(pattern).newBasedOn(row, resolver)
                }.filter { roughCopy ->
                    roughCopy.withDefault(true) { copy ->
                        exactMatchPattern?.doesNotMatchOriginalTest(resolver, copy) ?: true
                    }
                }
    }

    /**
     * True when this pattern does not encompass the copy, with both sides using the nullable-key
     * and enum resolver.
     */
    private fun Pattern.doesNotMatchOriginalTest(
        resolver: Resolver,
        copy: Pattern
    ): Boolean {
        val resolver = toNullableKeyResolver(resolver).withEnumPatterns()
        return this.encompasses(copy, resolver, resolver) is Result.Failure
    }

    /**
     * Returns null under NonGenerativeTests, or when the request body example is not a JSON object
     * with a "query" key.
     */
    private fun Row.exactPatternFromRow(resolver: Resolver): Pattern? {
        if (resolver.generation == NonGenerativeTests) return null

        return (requestBodyJSONExample?.jsonObject as? JSONObjectValue)?.let {
            when {
                it.jsonObject.containsKey("query") -> {
                    GraphQLQueryValue(it).exactMatchElseType()
                }
                else -> null
            }
        }
    }

    /**
     * Negative variants of the arguments come from JSONObjectPattern.negativeBasedOn, by way of
     * the same optional-key marking and fan-out over response patterns that newBasedOn uses.
     */
    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        return generatedSequences(row, resolver) { pattern, row, resolver ->
            JSONObjectPattern(pattern).negativeBasedOn(row, resolver)
        }.map {
            it.ifHasValue { it }
        }
    }

    /**
     * Shared pipeline: it rewrites the row, marks optional arguments, lets mapper produce
     * variants, strips the marks, and then builds GraphQLOperationPattern copies from the results.
     */
    private fun generatedSequences(
        row: Row,
        resolver: Resolver,
        mapper: (Map<String, Pattern>, Row, Resolver) -> Sequence<ReturnValue<Pattern>>
    ): Sequence<ReturnValue<Pattern>> {
        val newResolver = toNullableKeyResolver(resolver).withEnumPatterns()
        // A row holding a "query" is replaced by one whose "(REQUEST-BODY)" field and JSON example
        // hold only the parsed arguments, so the mapper sees an argument object.
        val newRow = if (row.containsField("query")) {
            val query = row.getField("query")
            val arguments = GraphQLRequestDetails.parse(query).arguments
            Row(mapOf("(REQUEST-BODY)" to arguments.toStringLiteral())).let {
                it.copy(requestBodyJSONExample = JSONExample(arguments, it))
            }
        } else {
            row
        }

        // arguments with default values or nullable types are marked optional with a trailing "?"
        val argPatterns = arguments.map { (key, value) ->
            val dereferencedPattern = resolvedHop(value, newResolver)
            // An argument stays required only if it has no default and is not a nullable
            // AnyPattern. For example, a required id and a defaulted limit become "id" and
            // "limit?".
            val optionalityAnnotation = key.takeIf {
                !argumentsHavingDefaultValues.contains(key)
                    && (dereferencedPattern !is AnyPattern || !isNullablePattern(dereferencedPattern))
            } ?: "$key?"
            optionalityAnnotation to value
        }.toMap()

        // Each mapped value is cast to JSONObjectPattern and its "?" suffixes are removed, so the
        // keys are plain argument names again.
        return mapper.invoke(argPatterns, newRow, newResolver).map {
            it.ifValue {
                val argumentsPattern = it as JSONObjectPattern
                argumentsPattern.copy(pattern = argumentsPattern.pattern.mapKeys { nameToStripSuffixFrom ->
                    nameToStripSuffixFrom.key.removeSuffix("?")
                })
            }
        }.let { argumentsPatterns ->
            if(responseObjectPatterns.isEmpty())
                argumentsPatterns.map {
                    it.ifValue {
                        this.copy(pattern = it.pattern)
                    }
                }
            else
                argumentsPatterns.map { argumentsPattern ->
                    responseObjectPatterns.asSequence().map { objectPattern ->
                        argumentsPattern.ifValue {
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

    /**
     * The string is parsed as a JSON object; the resolver is not used.
     */
    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)
    /**
     * Derives the selected-field tree from a response object pattern. Fields that are not
     * ObjectTypePatterns become leaves with no arguments, and only arguments that have a
     * defaultValue are carried.
     */
    internal fun JSONObjectPattern.fieldValues(resolver: Resolver): List<GraphQLFieldValue> =
        this.pattern.mapNotNull { (key, valuePattern) ->
            if (valuePattern is ObjectTypePattern) {
                // As in keysClause, a field whose type is already being expanded is left out.
                val nested = resolveJsonObjectPatterns(valuePattern.pattern, resolver).firstOrNull()
                // Skips a field whose nested type is already being expanded, which stops recursion
                // on self-referencing types.
                if (nested != null && resolver.isCycle(nested.typeAlias ?: "")) return@mapNotNull null
                // The resolver handed into the withCyclePrevention block is returned from it, and
                // that resolver is used for the nested expansion below.
                val resolver = nested?.let { resolver.withCyclePrevention(it) { nestedResolver -> nestedResolver } } ?: resolver

                val defaultArguments: Map<String, Value> = valuePattern.arguments.filterValues { it.defaultValue != null }.mapValues {
                    it.value.defaultValue!!
                }

                // Object types recurse, lists and AnyPatterns delegate to the helpers below, and
                // every other type becomes a leaf.
                resolvedHop(valuePattern.pattern, resolver).let { fieldType ->
                    when (fieldType) {
                        is JSONObjectPattern -> GraphQLFieldValue(key, defaultArguments, fieldType.fieldValues(resolver))
                        is ListPattern -> fieldType.listFieldValue(key, resolver, defaultArguments)
                        is AnyPattern -> fieldType.anyFieldValue(key, resolver, defaultArguments)
                        else -> GraphQLFieldValue(key, defaultArguments, emptyList())
                    }
                }

            } else GraphQLFieldValue(key, emptyMap(), emptyList())
        }

    /**
     * Uses the list's item type: an object item recurses and an AnyPattern item delegates again;
     * anything else gives a leaf.
     */
    private fun ListPattern.listFieldValue(
        key: String,
        resolver: Resolver,
        defaultArguments: Map<String, Value>
    ): GraphQLFieldValue {
        return when (val itemPattern = resolvedHop(this.pattern, resolver)) {
            is JSONObjectPattern -> GraphQLFieldValue(
                key,
                defaultArguments,
                itemPattern.fieldValues(resolver)
            )

            is AnyPattern -> itemPattern.anyFieldValue(key, resolver, defaultArguments)
            else -> GraphQLFieldValue(key, defaultArguments, emptyList())
        }
    }

    /**
     * A list option is preferred over an object option. For example, [Null, List<User>] expands
     * through the list; with neither kind of option, the field becomes a leaf.
     */
    private fun AnyPattern.anyFieldValue(
        key: String,
        resolver: Resolver,
        defaultArguments: Map<String, Value>
    ): GraphQLFieldValue {
        return this.pattern.firstNotNullOfOrNull {
            (resolvedHop(it, resolver) as? ListPattern)
        }?.listFieldValue(key, resolver, defaultArguments) ?: this.pattern.firstNotNullOfOrNull {
            (resolvedHop(it, resolver) as? JSONObjectPattern)
        }?.let {
            GraphQLFieldValue(key, defaultArguments, it.fieldValues(resolver))
        } ?: GraphQLFieldValue(key, defaultArguments, emptyList())
    }
}


// Marks nullable fields of object patterns as optional keys
fun withOptionalKeys(resolver: Resolver): Resolver {
    // Every registered pattern is visited, but only JSONObjectPatterns get new keys; all other
    // patterns are kept as they are.
    val patternWithOptionalKeys = resolver.patterns.mapValues { (key, pattern) ->
        if (pattern is JSONObjectPattern) {
            val optionalKeys = pattern.pattern.mapKeys { (key, pattern) ->
                val pattern = pattern.let {
                    when (it) {
                        is ObjectTypePattern -> it.pattern
                        else -> it
                    }
                }

                // The nullability check looks through an ObjectTypePattern, but the entry keeps
                // the wrapper; for example, a field holding [String, Null] becomes "name?".
                if (pattern !is AnyPattern || !pattern.isNullable())
                    key
                else
                    "$key?"
            }

            // Only the keys change; each entry's value, including any ObjectTypePattern wrapper,
            // is kept.
            pattern.copy(pattern = optionalKeys)
        } else pattern
    }

    // The copy of the resolver carries the rewritten pattern map; the resolver passed in is not
    // modified.
    return resolver.copy(patterns = patternWithOptionalKeys)
}

/**
 * Recursively converts graphql-java literal nodes, so arrays and objects turn into JSON arrays and
 * objects of converted elements. Enum names become BareValue-wrapped strings.
 */
fun toRalraroValue(value: graphql.language.Value<graphql.language.Value<*>>?): io.ralraro.core.value.Value {
    return value.let {
        when (it) {
            is IntValue -> NumberValue(it.value.intValueExact())
            is StringValue -> io.ralraro.core.value.StringValue(it.value)
            is FloatValue -> NumberValue(it.value.toDouble())
            is BooleanValue -> io.ralraro.core.value.BooleanValue(it.isValue)
            is EnumValue -> BareValue(io.ralraro.core.value.StringValue(it.name))
            is ArrayValue -> JSONArrayValue(it.values.map(::toRalraroValue))
            is ObjectValue -> JSONObjectValue(it.objectFields.associate { it.name to toRalraroValue(it.value) })
            is NullValue -> io.ralraro.core.value.NullValue
            null -> throw ContractException("Error, cannot convert null to a value")
            else -> TODO("Support for variable references has not been implemented yet")
        }
    }
}

internal const val SINGLE_SPACE = " "
internal const val NO_SPACE = ""
internal const val EMPTY_STRING = ""

/**
 * Appends "?" to the key of each nullable pattern. For example, {id: String, nick: [String, Null]}
 * becomes {id, nick?}.
 */
internal fun addOptionality(pattern: Map<String, Pattern>): JSONObjectPattern = JSONObjectPattern(
        pattern.entries.associate { (key, pattern) ->
            val isNullable = pattern.isNullable()

            val keyName = if (isNullable) "$key?" else key
            keyName to pattern
        }
)

/**
 * Exactly two options, one of which is NullPattern. For example, [String, Int, Null] does not
 * count as nullable under this rule.
 */
internal fun Pattern.isNullable(): Boolean = this is AnyPattern && pattern.size == 2 && pattern.any { it is NullPattern }

/**
 * Checks a request's selection set against a response object pattern, recursing into each selected
 * field's own selection set.
 */
internal fun matchSelectedFields(fieldsSelectedInRequest: List<GraphQLFieldValue>, query: String, responseObjectPattern: JSONObjectPattern, resolver: Resolver): Result {
    // An empty selection fails only against an object type that declares fields. The message names
    // the type alias when there is one.
    if (fieldsSelectedInRequest.isEmpty() && responseObjectPattern.pattern.isNotEmpty()) {
        val failureMessage = when {
            responseObjectPattern.typeAlias != null -> "At least one field from object type ${responseObjectPattern.typeAlias} should be selected in $query"
            else -> "Missing field in ${query} (available properties are ${responseObjectPattern.pattern.keys.joinToString(",")})"
        }

        return Result.Failure(failureMessage)
    }

    // __typename is skipped because it never appears among the declared fields.
    return fieldsSelectedInRequest.filter { it.name != "__typename" }.map {
        val fieldName = it.name

        if (fieldName !in responseObjectPattern.pattern.keys) {
            return@map Result.Failure("The field $fieldName selected in the query $query does not exist in the spec.", breadCrumb = fieldName)
        }

        // Every declared field is expected to be an ObjectTypePattern; any other pattern makes
        // this cast throw.
        val fieldPattern = responseObjectPattern.pattern.getValue(fieldName) as ObjectTypePattern

        // Any existing "?" is stripped first and then re-added for nullable or defaulted
        // arguments, so a key never ends up as "x??".
        val argumentsPattern: Map<String, Pattern> = fieldPattern.arguments.mapKeys { (key, typePattern) ->
            val isRequired = !typePattern.pattern.isNullable() && typePattern.defaultValue == null
            if(!isRequired) "${key.removeSuffix("?")}?" else key.removeSuffix("?")

        }.mapValues {
            it.value.pattern
        }

        val requestArguments = JSONObjectValue(it.arguments)

        // Argument values are matched with a freshly constructed Resolver rather than the one
        // passed in.
        val argumentValidation = JSONObjectPattern(argumentsPattern).matches(requestArguments, Resolver())

        if(!argumentValidation.isSuccess()) {
            return@map argumentValidation.breadCrumb(fieldName)
        }

        // A field selected without a sub-selection is accepted here without its type being
        // checked.
        if (it.selectionSet.isEmpty())
            return@map Result.Success()

        val responsePatterns = resolveJsonObjectPatterns(fieldPattern.pattern, resolver)

        // A sub-selection on a field that resolves to no object pattern fails.
        if(responsePatterns.isEmpty())
            return@map Result.Failure("Can't select field $fieldName as the queried value is not an object", breadCrumb = fieldName)

        // Each possible object type is tried; one success is enough, and otherwise all the
        // failures are combined.
        val selectionSetValidationResults = responsePatterns.map { responsePattern ->
            matchSelectedFields(it.selectionSet, query, responsePattern, resolver).breadCrumb(fieldName)
        }

        val atLeastOneSubfieldSelectionValidationSucceeded = selectionSetValidationResults.any { selectionSetValidationResult ->
            selectionSetValidationResult is Result.Success
        }

        if(atLeastOneSubfieldSelectionValidationSucceeded)
            Result.Success()
        else
            Result.fromResults(selectionSetValidationResults)

    }.let(Result.Companion::fromResults)
}
