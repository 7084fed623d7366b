/*
 * Turns a GraphQL SDL schema into contract patterns and then into a Feature of HTTP scenarios.
 * Factory.parse sets parser options and parses the text. It then builds named patterns, keyed as
 * "(TypeName)", for object, interface, scalar, input, enum and union types, and builds request and
 * response patterns for every field of every root operation type, checking default argument values
 * along the way. The resulting specification keeps operations keyed by root type name and then
 * field name, plus a map from root type name to operation kind. toFeature turns each operation
 * into a POST /graphql scenario with example rows loaded from files grouped by "kind name".
 */
package io.ralraro.graphql.contract

import graphql.Scalars
import graphql.language.Document
import graphql.language.FieldDefinition
import graphql.language.InputValueDefinition
import graphql.language.ListType
import graphql.language.NonNullType
import graphql.language.ObjectTypeDefinition
import graphql.language.ScalarTypeDefinition
import graphql.language.Type
import graphql.language.TypeName
import graphql.parser.Parser
import graphql.parser.ParserOptions
import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.buildHttpPathPattern
import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.core.pattern.Examples
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DatePattern
import io.ralraro.core.pattern.DateTimePattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.attempt
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.fields.FieldSelectionValidator
import io.ralraro.graphql.query.GraphQLDocumentModel
import io.ralraro.graphql.query.GraphQLScenarioName
import io.ralraro.graphql.resolver.DelegatingPattern
import io.ralraro.graphql.resolver.GraphQLRequestDetails
import io.ralraro.graphql.resolver.GraphQLRequestPattern
import io.ralraro.graphql.resolver.GraphQLResponsePattern
import io.ralraro.graphql.resolver.toValue
import io.ralraro.graphql.resolver.wrapEnumPatterns
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.stub.implicitContractDataDirs
import java.io.File

/**
 * Holds the parsed operations and named patterns. operationTypes maps a root type name to its
 * operation kind and must have an entry for every key of operations, because every lookup here
 * uses getValue.
 */
class GraphQLSpecification(
    val operations: Map<String, Map<String, GraphQLFieldOperation>>,
    val patterns: Map<String, Pattern>,
    val examplesDir: String? = null,
    private val operationTypes: Map<String, String>
) {
    /**
     * Pairs each root type's kind with each of its field names. Operations that share a kind and a
     * name collapse into one entry of the set.
     */
    fun operationSet(): Set<GraphQLAPIOperation> {
        return operations.flatMap { operationType ->
            operationType.value.keys.map { operation ->
                GraphQLAPIOperation(operationTypes.getValue(operationType.key), operation)
            }
        }.toSet()
    }

    fun toFeature(validateExamples: Boolean = true, ralraroConfig: RalraroConfig = RalraroConfig()): Feature {
        // Only the first implicit data directory is scanned, and a missing directory gives an
        // empty map. Each example file is parsed once here just to get its grouping key, which
        // must match the key built for each operation below. One unparseable file aborts the whole
        // build with a ContractException carrying the cause message.
        val examplesMap: Map<String, List<File>> = examplesDir?.let { dir ->
            File(implicitContractDataDirs(listOf(dir)).first()).listFiles()
                ?.filter { it.isFile && GraphQLExample.isExampleFile(it) }
                ?.groupBy { file ->
                    val example = try {
                        GraphQLExample.parseExample(file)
                    } catch (e: Throwable) {
                        throw ContractException(exceptionCauseMessage(e))
                    }
                    "${example.operationType} ${example.operationName}"
                }.orEmpty()
        }.orEmpty()

        // Each field of each root type becomes exactly one scenario.
        val scenarios = operations.flatMap { (operationType, fieldOperations) ->
            fieldOperations.map { (operation, fieldOperation) ->
                val path = "/graphql"
                // Every operation shares this path and method, so scenarios differ only by their
                // request body pattern.
                val pathPattern = buildHttpPathPattern(path)
                val requestPattern = HttpRequestPattern(
                    httpPathPattern = pathPattern,
                    method = "POST",
                    body = fieldOperation.requestPattern
                )

                val responsePattern = HttpResponsePattern(status = 200, body = fieldOperation.responsePattern)

                val exampleRows =
                    rows(
                        "${operationTypes.getValue(operationType)} $operation",
                        examplesMap,
                        patterns,
                        fieldOperation,
                        validateExamples
                    )
                // An Examples block is made only when rows exist, and its column names come from
                // the first row alone.
                val examples = exampleRows.takeIf { it.isNotEmpty() }?.let { listOf(Examples(it.first().columnNames, it)) }.orEmpty()

                // The scenario name uses the operation kind, while specification uses the root
                // type name.
                Scenario(
                    GraphQLScenarioName(operationTypes.getValue(operationType), operation).render(),
                    requestPattern,
                    responsePattern,
                    emptyMap(),
                    examples,
                    patterns,
                    emptyMap(),
                    specification = "$operationType $operation",
                    sourceProvider = examplesDir,
                    sourceProtocol = RalraroProtocol.GRAPHQL,
                    specType = SpecType.GRAPHQL
                )
            }
        }

        // examplesDir is the schema path given to parse, so the feature path falls back to empty
        // when parse got no path.
        val feature =
            Feature(
                scenarios,
                name = "GraphQL Specification",
                path = examplesDir.orEmpty(),
                graphQLSchemaFile = examplesDir,
                ralraroConfig = ralraroConfig,
                sourceProtocol = RalraroProtocol.GRAPHQL,
            )

        // Runs after every scenario is built, so each example is checked against the final
        // feature, in non-strict mode.
        if (validateExamples) {
            feature.validateExamplesOrException(strictMode = false)
        }

        return feature
    }

    /**
     * Builds one Row per example file registered under operationKey, validating each file first
     * when asked.
     */
    private fun rows(
        operationKey: String,
        examplesMap: Map<String, List<File>>,
        patterns: Map<String, Pattern>,
        operation: GraphQLFieldOperation,
        validateExamples: Boolean
    ): List<Row> {
        // Operations with no example files get no rows and hence no Examples block.
        if (!examplesMap.containsKey(operationKey)) return emptyList()

        // Each file is parsed a second time here; the grouping pass kept only its key.
        return examplesMap.getValue(operationKey).map { file ->
            val example = GraphQLExample.parseExample(file)
            // A fresh resolver per example carries every named pattern so deferred type references
            // can resolve.
            val exampleResolver = Resolver(newPatterns = patterns)
            // attempt adds the file path and operation key as a breadcrumb to any failure raised
            // while validating.
            if (validateExamples) {
                attempt(
                    breadCrumb = "Error validating response body in the example file '${file.canonicalPath}' linked to operation '$operationKey'",
                ) { validateExampleAttempt(example, operation, exampleResolver) }
            }
            // The response pattern is only applied when the example has a response
            val responseBody = example.toJSON(if (example.response.isNotBlank()) operation.responsePattern else null, exampleResolver)
            // The row pairs the built response JSON with its source file.
            ExampleFromFile(responseBody, file).toRow()
        }
    }

    /**
     * Rewraps any throwable as a plain Exception holding only the cause message, which attempt
     * then prefixes with its breadcrumb.
     */
    private fun validateExampleAttempt(example: GraphQLExample, operation: GraphQLFieldOperation, exampleResolver: Resolver) {
        try {
            validateExample(example, operation, exampleResolver)
        } catch (e: Throwable) {
            throw Exception(exceptionCauseMessage(e))
        }
    }

    /**
     * Checks an example's response body against the response pattern and against the fields its
     * own request selects.
     */
    private fun validateExample(
        example: GraphQLExample,
        operation: GraphQLFieldOperation,
        exampleResolver: Resolver
    ) {
        // If there is no response defined, there is nothing to validate
        if (example.response.isBlank()) return

         // Parsing against the response pattern gives typed values for the field selection check.
         val responseValue =
            example.parsedResponseBody(operation.responsePattern, exampleResolver)

        // The selection set of the example's request decides which fields the response may
        // contain. Any mismatch throws.
        val requestDetails = GraphQLRequestDetails.parseQuery(example.printableRequest)
        FieldSelectionValidator.validateValue(
            actualValue = responseValue,
            selectedFields = requestDetails.selectedFields,
            resolver = exampleResolver,
            documentSchema = example.printableRequest
        ).throwOnFailure()
    }

    /**
     * Fails when an object field refers to a type name with no pattern. For example, a field
     * `owner: User` becomes AnyPattern[DeferredPattern("(User)"), NullPattern], so "(User)" must
     * be a key of patterns. Only fields whose unwrapped type is itself a DeferredPattern are
     * checked; any other shape returns early.
     */
    fun validateReferences() {
        patterns.forEach { (_, pattern) ->
            if (pattern !is JSONObjectPattern) return@forEach
            pattern.pattern.values.forEach { entryPattern ->
                if (entryPattern !is GraphQLFieldPattern) return@forEach
                // Nullable fields are wrapped by toPattern in an AnyPattern with NullPattern, so
                // the first non-null alternative is the real type.
                val unwrappedPattern = when (entryPattern.wrappedPattern) {
                    is AnyPattern -> entryPattern.wrappedPattern.pattern.first { it !is NullPattern }
                    else -> entryPattern.wrappedPattern
                }
                if (unwrappedPattern !is DeferredPattern) return@forEach
                if (unwrappedPattern.pattern !in patterns.keys)
                    throw ContractException("${unwrappedPattern.pattern} not defined")
            }
        }
    }

    /**
     * Used only when checking default argument values. It rewords mismatchMessage and delegates
     * every other message to DefaultMismatchMessages.
     */
    private class MismatchMessagesAdapter() : MismatchMessages {
        private val defaultMismatchMessages = DefaultMismatchMessages

        override fun mismatchMessage(
            expected: String,
            actual: String
        ): String {
            // Frames every plain mismatch as a problem with a default argument, since this adapter
            // is used for nothing else.
            return "Expected default argument to be $expected but got $actual"
        }

        override fun unexpectedKey(keyLabel: String, keyName: String): String =
            defaultMismatchMessages.unexpectedKey(keyLabel, keyName)

        override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String =
            defaultMismatchMessages.expectedKeyWasMissing(keyLabel, keyName)

        override fun optionalKeyMissing(keyLabel: String, keyName: String): String =
            defaultMismatchMessages.optionalKeyMissing(keyLabel, keyName)

        override fun valueMismatch(expected: String, actual: String): String =
            defaultMismatchMessages.valueMismatch(expected, actual)

        override fun valueMismatch(expected: Value, actual: Value?): String =
            defaultMismatchMessages.valueMismatch(expected, actual)

        override fun typeMismatch(expectedType: String, actualValue: String?, actualType: String?): String =
            defaultMismatchMessages.typeMismatch(expectedType, actualValue, actualType)

        override fun typeMismatch(expectedType: Pattern, actualValue: Value?): String =
            defaultMismatchMessages.typeMismatch(expectedType, actualValue)

        override fun patternMismatch(expected: String, actual: String): String =
            defaultMismatchMessages.patternMismatch(expected, actual)

        override fun patternMismatch(expected: Pattern, actual: Pattern): String =
            defaultMismatchMessages.patternMismatch(expected, actual)

        override fun inferTypeFromPattern(pattern: Pattern): String =
            defaultMismatchMessages.inferTypeFromPattern(pattern)

        override fun inferTypeFromValue(value: Value?): String =
            defaultMismatchMessages.inferTypeFromValue(value)

        override fun toPartFromValue(value: Value?): String =
            defaultMismatchMessages.toPartFromValue(value)
    }

    /**
     * Builds a GraphQLSpecification from schema text or a file, together with the pattern-building
     * helpers.
     */
    companion object Factory {
        /**
         * Order matters: parser options are set before parsing, all named patterns are built
         * before operations, and reference validation runs last, so an undefined type makes
         * parsing fail.
         */
        fun parse(graphQLSpecification: String, specFilePath: String? = null): GraphQLSpecification {
            // Sets the library-wide default options, so the new limit also applies to any later
            // Parser in the same JVM.
            applyParserOptions()

            val document: Document = Parser().parseDocument(graphQLSpecification)
            val documentWrapper = GraphQLDocumentModel(document)

            val queryTypeName = documentWrapper.queryTypeName()
            val operationTypes = documentWrapper.operationTypes()

            val objectPatterns = objectPatterns(documentWrapper)
            val scalarPatterns = scalarPatterns(documentWrapper.scalarTypeDefinitions())
            val interfacePatterns = interfacePatterns(documentWrapper)
            val inputObjectPatterns: Map<String, Pattern> = inputObjectPatterns(documentWrapper)
            val enumPatterns = enumPatterns(documentWrapper)
            val unionPatterns = unionPatterns(documentWrapper)

            // Operations use every named pattern except enums, which go separately so they can be
            // wrapped for matching. On key clashes in the merged maps, later maps win.
            val operations: MutableMap<String, Map<String, GraphQLFieldOperation>> =
                documentWrapper.operationTypeDefinitions().associate {
                    val operationType = operationTypes.getValue(it.name)
                    it.name to it.operationsOf(
                        operationType,
                        objectPatterns + scalarPatterns + interfacePatterns + unionPatterns + inputObjectPatterns,
                        enumPatterns
                    )
                }.toMutableMap()

            // The query root type must be among the root operation type definitions.
            operations[queryTypeName]
                ?: throw ContractException("No Query type found in the GraphQL specification")

            // It must also declare at least one field.
            if (operations[queryTypeName]?.isEmpty() == true) {
                throw ContractException("The query type $queryTypeName did not contain any operation")
            }

            // The stored patterns merge the same maps in a different order, so on a name clash the
            // winner can differ from the map used for operations.
            return GraphQLSpecification(
                operations,
                objectPatterns + scalarPatterns + inputObjectPatterns + interfacePatterns + enumPatterns + unionPatterns,
                specFilePath,
                operationTypes
            ).apply {
                validateReferences()
            }
        }

        /**
         * Raises the parser token limit so large schemas can be parsed.
         */
        private fun applyParserOptions() {
            val newOptions = ParserOptions.newParserOptions()
                .maxTokens(500_000)
                .build()
            ParserOptions.setDefaultParserOptions(newOptions)
        }

        /**
         * Each union becomes "(Name)" mapped to an AnyPattern of its members. Members are wrapped
         * in NonNullType so that no member alternative admits null by itself.
         */
        private fun unionPatterns(documentWrapper: GraphQLDocumentModel): Map<String, AnyPattern> {
            return documentWrapper.unionTypeDefinitions().associate { unionTypeDefinition ->
                val unionTypeName = "(${unionTypeDefinition.name})"
                val memberTypePatterns = unionTypeDefinition.memberTypes.map { toPattern(NonNullType(it)) }
                unionTypeName to AnyPattern(memberTypePatterns, extensions = emptyMap())
            }
        }

        /**
         * Each object type becomes a JSONObjectPattern keyed "(Name)".
         */
        private fun objectPatterns(documentWrapper: GraphQLDocumentModel): Map<String, JSONObjectPattern> {
            return documentWrapper.objectTypeDefinitions().associate { objectTypeDefinition ->
                objectFieldPatterns(objectTypeDefinition.name, objectTypeDefinition.fieldDefinitions)
            }
        }

        /**
         * Every custom scalar maps to a DelegatingPattern whatever its definition. Names such as
         * Date or JSON are mapped in nonNullScalarPattern first, so toPattern never reaches these
         * entries for them.
         */
        private fun scalarPatterns(scalarTypeDefinitions: List<ScalarTypeDefinition>): Map<String, Pattern> {
            return scalarTypeDefinitions.associate { scalarTypeDefinition ->
                "(${scalarTypeDefinition.name})" to DelegatingPattern()
            }
        }

        /**
         * Each input type's fields are converted with toPattern, and the definition and field map
         * are handed to ContractTestBuilder.toInputPattern.
         */
        fun inputObjectPatterns(documentWrapper: GraphQLDocumentModel): Map<String, Pattern> {
            return documentWrapper.inputObjectTypeDefinitions().associate { inputObjectTypeDefinition ->
                val name = inputObjectTypeDefinition.name
                val pattern = inputObjectTypeDefinition.inputValueDefinitions.associate {
                    it.name to toPattern(it.type)
                }

                "($name)" to ContractTestBuilder.toInputPattern(inputObjectTypeDefinition, pattern)
            }
        }

        /**
         * Interfaces are modelled the same way as object types.
         */
        private fun interfacePatterns(documentWrapper: GraphQLDocumentModel): Map<String, JSONObjectPattern> {
            return documentWrapper.interfaceTypeDefinitions().associate { interfaceTypeDefinition ->
                objectFieldPatterns(interfaceTypeDefinition.name, interfaceTypeDefinition.fieldDefinitions)
            }
        }

        /**
         * Builds the "(Name)" entry for an object or interface. Each field keeps its type pattern
         * and its arguments with converted default values.
         */
        private fun objectFieldPatterns(
            typeName: String,
            fieldDefinitions: List<FieldDefinition>
        ): Pair<String, JSONObjectPattern> {
            val modelName = "($typeName)"


            // A repeated field name keeps its last definition.
            val pattern = fieldDefinitions.associate {
                val arguments: Map<String, GraphQLArgumentWithDefault> = it.inputValueDefinitions.argumentsOf().mapValues { (_, argumentDetails) ->
                    val (type, argumentDefault) = argumentDetails
                    // The default is null when the argument declares none.
                    GraphQLArgumentWithDefault(toPattern(type), argumentDefault?.let { toValue(it) })
                }

                it.name to GraphQLFieldPattern(
                    toPattern(it.type),
                    arguments
                )
            }.toMap()

            return modelName to JSONObjectPattern(
                pattern,
                typeAlias = modelName
            )
        }

        /**
         * Enum values become StringValues holding their names.
         */
        private fun enumPatterns(documentWrapper: GraphQLDocumentModel): Map<String, EnumPattern> {
            return documentWrapper.enumTypeDefinitions().associate { enumTypeDefinition ->
                val modelName = "(${enumTypeDefinition.name})"
                val values: List<Value> = enumTypeDefinition.enumValueDefinitions.map { StringValue(it.name) }
                modelName to EnumPattern(values)
            }
        }

        /**
         * Builds request and response patterns for every field of a root operation type. Any
         * declared default argument value that does not match its type aborts parsing.
         */
        private fun ObjectTypeDefinition.operationsOf(operationType: String, allPatterns: Map<String, Pattern>, enumPatterns: Map<String, EnumPattern>): Map<String, GraphQLFieldOperation> {
            return fieldDefinitions.associate { fieldDefinition ->
                val operationName = fieldDefinition.name
                val responseType = fieldDefinition.type

                val arguments = fieldDefinition.inputValueDefinitions.argumentsOf()

                // Only arguments with defaults are checked. Each result is printed, even on
                // success, and a failure throws with a breadcrumb such as "<kind>
                // Query.user.limit" for argument limit of field user on root type Query.
                arguments.filter { it.value.second != null }
                    .map { it.key to it.value }
                    .forEach { (name, typeValuePair) ->
                        // Just to do the validations
                        val patternWithDefault = toPattern(typeValuePair.first)
                        val defaultValue = typeValuePair.second?.let { toValue(it) }
                        // Enum patterns are wrapped so that default values, which are converted by
                        // toValue, can be matched against them.
                        val resolver = wrapEnumPatterns(Resolver(mismatchMessages = MismatchMessagesAdapter(), newPatterns = allPatterns + enumPatterns))
                        patternWithDefault.matches(defaultValue, resolver)
                            .breadCrumb("$operationType ${this.name}.$operationName.$name")
                            .also { println(it.reportString()) }
                            .throwOnFailure()
                    }

                val responseTypePattern = toPattern(responseType)
                // Gathers the object patterns reachable from the response type and strips a
                // trailing "?" from their keys, so "name?" becomes "name".
                val responseObjectPatterns = responseTypePattern
                    .let { ContractTestBuilder.collectObjectPatterns(it, allPatterns + enumPatterns) }
                    .map { jsonObjectPattern ->
                        jsonObjectPattern.copy(pattern = jsonObjectPattern.pattern.mapKeys { it.key.removeSuffix("?") })
                    }

                val responsePattern = GraphQLResponsePattern(
                    pattern = responseTypePattern,
                    fieldName = operationName
                )

                // Arguments with defaults are optional fields. The operation kind is lowercased
                // for the request pattern.
                val requestPattern = GraphQLRequestPattern(
                    pattern = arguments.mapValues { toPattern(it.value.first) },
                    fieldName = operationName,
                    operationType = operationType.lowercase(),
                    allPatternsAtConfiguredDictionary = emptyList(),
                    objectPatterns = responseObjectPatterns,
                    optionalFields = arguments.filter { (_, value) -> value.second != null }.keys,
                    enumPatterns = enumPatterns
                )

                operationName to GraphQLFieldOperation(
                    operationName,
                    requestPattern,
                    responsePattern,
                )
            }
        }

        /**
         * Maps each argument name to its type and its default, or null when it has none. A
         * repeated name keeps the last definition.
         */
        private fun List<InputValueDefinition>.argumentsOf(): Map<String, Pair<Type<*>, graphql.language.Value<*>?>> =
            this.associate { it.name to (it.type to it.defaultValue) }

        /**
         * Converts a GraphQL type reference into a pattern, making it nullable unless it is marked
         * non-null. For example, Int becomes AnyPattern[NumberPattern, NullPattern], [String!]!
         * becomes ListPattern(StringPattern), and [String!] is that list pattern wrapped with
         * NullPattern.
         */
        private fun toPattern(type: Type<*>): Pattern {
            val (isNullable, nonNullableType) = when (type) {
                is NonNullType -> { false to type.type }
                else -> { true to type }
            }

            return when (nonNullableType) {
                is TypeName -> nonNullScalarPattern(nonNullableType)
                is ListType -> ListPattern(toPattern(nonNullableType.type))
                else -> throw ContractException("GraphQL type $nonNullableType not recognized")
            }.let {
                if (!isNullable)
                    it
                else
                    AnyPattern(listOf(it, NullPattern), extensions = emptyMap())
            }
        }

        /**
         * Known scalar names map to built-in patterns. Any other name becomes a DeferredPattern
         * "(Name)", which is resolved later against the named patterns.
         */
        private fun nonNullScalarPattern(type: TypeName): Pattern {
            return when (type.name) {
                Scalars.GraphQLInt.name,
                "BigInt",
                "Long" -> NumberPattern(isDoubleFormat = false)

                Scalars.GraphQLFloat.name,
                "Double",
                "Decimal",
                "BigDecimal" -> NumberPattern(isDoubleFormat = true)

                Scalars.GraphQLString.name,
                Scalars.GraphQLID.name -> StringPattern()

                Scalars.GraphQLBoolean.name -> BooleanPattern()

                "ISO8601Date",
                "Date" -> DatePattern
                "ISO8601DateTime",
                "DateTime" -> DateTimePattern

                "JSON" -> AnyJsonPattern()

                else -> DeferredPattern("(${type.name})")
            }
        }

        /**
         * The file path is also stored as examplesDir, which toFeature uses to find example files.
         */
        fun parseFile(graphQLFilePath: String): GraphQLSpecification {
            return parse(
                File(graphQLFilePath).readText(),
                graphQLFilePath,
            )
        }

        /**
         * Accepts any JSON object for the JSON scalar. Every Pattern member except matches and
         * toString is delegated to a fixed single-key object pattern.
         */
        data class AnyJsonPattern(
            val jsonObjectPattern: JSONObjectPattern = JSONObjectPattern(
                mapOf("key" to StringPattern("value")),
            )
        ) : Pattern by jsonObjectPattern {
            override fun matches(sampleData: Value?, resolver: Resolver): Result {
                // Null and non-object values fail, and any object passes without checking its
                // contents.
                if (sampleData !is JSONObjectValue) return Result.Failure("Expected JSON object, got ${sampleData?.displayableType()}")
                return Result.Success()
            }

            override fun toString(): String = "AnyJSON(jsonObjectPattern=$jsonObjectPattern)"
        }
    }
}
