/*
 * Turns GraphQL schema text into a contract. The companion parses the SDL and builds Patterns for
 * the schema's object, interface, input, enum, union and custom scalar types, each keyed
 * "(TypeName)". It also builds one GraphQLFieldOperation per field of each root operation type.
 * Field types point at named types through DeferredPattern, so parse ends with validateReferences,
 * which fails on names that have no pattern. toFeature then makes each root field a POST /graphql
 * scenario answering 200, with example rows read from the data directory and grouped by operation.
 */
package io.ralraro.graphql.contract

import graphql.Scalars
import graphql.language.FieldDefinition
import graphql.language.InputValueDefinition
import graphql.language.ListType
import graphql.language.NonNullType
import graphql.language.ObjectTypeDefinition
import graphql.language.ScalarTypeDefinition
import graphql.language.Type
import graphql.language.TypeName
import graphql.language.Value
import graphql.parser.Parser
import graphql.parser.ParserOptions
import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.buildHttpPathPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DatePattern
import io.ralraro.core.pattern.DateTimePattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.Examples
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
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.fieldmatch.match
import io.ralraro.graphql.query.OperationIdentifier
import io.ralraro.graphql.query.SchemaInspector
import io.ralraro.graphql.pattern.CustomScalarPattern
import io.ralraro.graphql.pattern.GraphQLOperationPattern
import io.ralraro.graphql.query2.GraphQLRequestDetails
import io.ralraro.graphql.query2.GraphQLResponsePattern
import io.ralraro.graphql.query2.convertGraphqlValue
import io.ralraro.graphql.query2.withEnumPatterns
import io.ralraro.stub.API
import java.io.File

/**
 * operations is keyed first by root type name and then by field name. patterns holds every named
 * type pattern under "(TypeName)". rootTypeNames maps each root type name to the value used in
 * example keys and scenario identifiers.
 */
class GraphQLContract(
    val operations: Map<String, Map<String, GraphQLFieldOperation>>, // Query -> Map<fieldName, Operation>, Mutation: -> Map<fieldName, Operation>
    val patterns: Map<String, Pattern>,
    private val dataDirectory: String? = null,
    private val rootTypeNames: Map<String, String>
) {
    companion object SchemaBuilder {
        /**
         * ParserOptions.setDefaultParserOptions changes the process-wide default, so the raised
         * token limit also applies to every later Parser created in the JVM, not only to this one.
         */
        private fun configureParser() {
            ParserOptions.setDefaultParserOptions(
                ParserOptions.newParserOptions()
                    .maxTokens(500000)
                    .build()
            )
        }

        /**
         * Builds the type patterns first, because operations and default-argument checks resolve
         * named types through them. It then builds operations for each root type, checks that the
         * Query root exists and has fields, and finally checks references.
         */
        fun parse(graphQLSpecificationText: String, dataDirectory: String? = null): GraphQLContract {
            configureParser()

            val document = Parser().parseDocument(graphQLSpecificationText)
            val schemaInspector = SchemaInspector(document)

            val queryRootName = schemaInspector.getQueryTypeName()
            val rootTypeNames = schemaInspector.getOperationTypeNames()

            val objectPatterns = objectPatterns(schemaInspector)
            val scalarTypes = schemaInspector.getScalarTypes()
            val scalarPatterns = scalarPatterns(scalarTypes)
            val interfacePatterns: Map<String, JSONObjectPattern> = interfacePatterns(schemaInspector)
            val inputObjectPatterns: Map<String, JSONObjectPattern> = inputObjectPatterns(schemaInspector)
            val enumPatterns: Map<String, EnumPattern> = enumPatterns(schemaInspector)
            val unionPatterns: Map<String, AnyPattern> = unionPatterns(schemaInspector)

            // Enums are left out here and passed separately to operationDefinitions, which adds
            // them to its resolvers. Maps are joined with +, so if two maps share a key the one
            // added later wins.
            val requestTypePatterns = objectPatterns + scalarPatterns + interfacePatterns + unionPatterns + inputObjectPatterns

            val operations: Map<String, Map<String, GraphQLFieldOperation>> =
                schemaInspector.getOperationObjectTypes().associate {
                    // getValue throws NoSuchElementException when an operation object type has no
                    // entry in rootTypeNames.
                    val graphQLOperationType = rootTypeNames.getValue(it.name)
                    it.name to operationDefinitions(it, graphQLOperationType, requestTypePatterns, enumPatterns)
                }

            // A schema with no Query root type is rejected, even if it defines mutations.
            val queryOperations =
                operations[queryRootName] ?: throw ContractException("No Query type found in the GraphQL specification")

            // A Query type with zero fields is rejected too.
            if (queryOperations.isEmpty())
                throw ContractException("The query type $queryRootName did not contain any operation")

            // This map, unlike requestTypePatterns, includes enums. It becomes the contract's
            // patterns and the resolver base for scenarios and examples.
            val allTypePatterns = objectPatterns + scalarPatterns + inputObjectPatterns + interfacePatterns + enumPatterns + unionPatterns

            // validateReferences runs before the contract is returned, so an undefined type name
            // makes parse throw instead of failing later during matching.
            return GraphQLContract(operations, allTypePatterns, dataDirectory, rootTypeNames).also {
                it.validateReferences()
            }
        }

        fun parseFile(filePath: String): GraphQLContract {
            // dataDirectory is set to the spec file's own path. toFeature derives the examples
            // directory from it through API.implicitContractDataDirs.
            return parse(File(filePath).readText(), dataDirectory = filePath)
        }

        private fun objectPatterns(schemaInspector: SchemaInspector): Map<String, JSONObjectPattern> {
            return schemaInspector.getDataObjectTypes().associate {
                fieldPatterns(it.name, it.fieldDefinitions)
            }
        }

        private fun interfacePatterns(schemaInspector: SchemaInspector): Map<String, JSONObjectPattern> {
            return schemaInspector.getInterfaceTypes().associate {
                fieldPatterns(it.name, it.fieldDefinitions)
            }
        }

        private fun scalarPatterns(scalarTypes: List<ScalarTypeDefinition>): Map<String, Pattern> {
            // Custom scalars get the same "(Name)" key as other types. A name that
            // namedTypePattern maps directly, such as DateTime, never produces a DeferredPattern,
            // so such an entry is not used for those fields.
            return scalarTypes.associate {
                "(${it.name})" to CustomScalarPattern()
            }
        }

        private fun inputObjectPatterns(schemaInspector: SchemaInspector): Map<String, JSONObjectPattern> {
            return schemaInspector.getInputObjectTypes().associate {
                "(${it.name})" to JSONObjectPattern(it.inputValueDefinitions.associate {
                    // Input fields get a plain toPattern result rather than ObjectTypePattern, so
                    // validateReferences does not look inside input objects.
                    it.name to toPattern(it.type)
                })
            }
        }

        private fun enumPatterns(schemaInspector: SchemaInspector): Map<String, EnumPattern> {
            return schemaInspector.getEnumTypes().associate {
                "(${it.name})" to EnumPattern(it.enumValueDefinitions.map { StringValue(it.name) })
            }
        }

        private fun unionPatterns(schemaInspector: SchemaInspector): Map<String, AnyPattern> {
            return schemaInspector.getUnionTypes().associate {
                val patternName = "(${it.name})"
                // Wrapping each member in NonNullType stops toPattern from adding NullPattern to
                // every member. For example, union R = A | B becomes
                // AnyPattern([DeferredPattern("(A)"), DeferredPattern("(B)")]).
                val memberTypePatterns = it.memberTypes.map { toPattern(NonNullType(it)) }

                patternName to AnyPattern(memberTypePatterns)
            }
        }

        /**
         * Each field becomes an ObjectTypePattern that pairs the field's return-type pattern with
         * its argument patterns and converted default values. The default is null when an argument
         * declares none. typeAlias repeats the "(Name)" key.
         */
        private fun fieldPatterns(objectName: String, fieldDefinitions: List<FieldDefinition>): Pair<String, JSONObjectPattern> {
            val patternName = "($objectName)"
            return Pair(
                patternName,
                JSONObjectPattern(
                    pattern = fieldDefinitions.associate { field ->
                        val graphQLArgumentForDefaultValueCheck =
                            argumentDefaults(field.inputValueDefinitions)

                        val arguments =
                            graphQLArgumentForDefaultValueCheck.mapValues {
                                GraphQLArgumentWithDefaultValue(
                                    pattern = toPattern(it.value.first),
                                    defaultValue = it.value.second?.let { value ->
                                        convertGraphqlValue(value)
                                    }
                                )
                            }

                        field.name to ObjectTypePattern(toPattern(field.type), arguments)
                    },
                    typeAlias = patternName
                )
            )
        }

        /**
         * Builds the request and response patterns for every field of one root type. It throws,
         * during parsing, if any argument's declared default does not match that argument's own
         * type.
         */
        private fun operationDefinitions(
            definition: ObjectTypeDefinition,
            operationKey: String,
            patterns: Map<String, Pattern>,
            enumPatterns: Map<String, EnumPattern>,
        ): Map<String, GraphQLFieldOperation> {
            return definition.fieldDefinitions.associate { field ->
                val graphQLArgumentForDefaultValueCheck =
                    argumentDefaults(field.inputValueDefinitions)

                val argumentWithDefaultValue =
                    graphQLArgumentForDefaultValueCheck.filter { it.value.second != null }

                // Only arguments that declare a default are checked. Each one is matched with a
                // resolver that knows all named types plus enums, and its mismatches read
                // "Expected default argument to be …". For example, users(limit: Int = "ten") on
                // Query fails with the breadcrumb "<operationKey> Query.users.limit".
                argumentWithDefaultValue.forEach {
                    val pattern = toPattern(it.value.first)
                    val value = it.value.second?.let { value ->
                        convertGraphqlValue(value)
                    }

                    val resolver = Resolver(
                        newPatterns = patterns + enumPatterns, mismatchMessages = object :
                            MismatchMessages by DefaultMismatchMessages {
                            override fun mismatchMessage(
                                expected: String,
                                actual: String
                            ): String {
                                return "Expected default argument to be $expected but got $actual"
                            }
                        })

                    val checkedMatch =
                        pattern.matches(
                            value,
                            resolver.withEnumPatterns()
                        )
                    val breadCrumbedCheckedMatch =
                        checkedMatch.breadCrumb("$operationKey ${definition.name}.${field.name}.${it.key}")
                    // The report is printed to stdout for every checked default, including
                    // successful ones. Only after printing does a failure throw and stop the
                    // parse.
                    println(breadCrumbedCheckedMatch.reportString())
                    breadCrumbedCheckedMatch.throwOnFailure()
                }


                val pattern = toPattern(field.type)
                // Gathers the JSON object patterns reachable from the field's return type. It
                // strips a trailing "?" from their keys so optional keys are stored under the
                // plain field name.
                val responseObjectPatterns = collectJsonObjectPatterns(pattern, patterns + enumPatterns).map {
                    it.copy(pattern = it.pattern.mapKeys { keyValueEntry -> keyValueEntry.key.removeSuffix("?") })
                }
                val responsePattern = GraphQLResponsePattern(
                    pattern = pattern,
                    fieldName = field.name
                )

                // Every argument becomes a request pattern, whether or not it has a default.
                // argumentsHavingDefaultValues passes on the names checked above.
                val patternArguments = graphQLArgumentForDefaultValueCheck.mapValues {
                    toPattern(it.value.first)
                }

                field.name to GraphQLFieldOperation(
                    field.name,
                    GraphQLOperationPattern(
                        pattern = patternArguments,
                        fieldName = field.name,
                        operationType = operationKey.lowercase(),
                        enumPatterns = enumPatterns,
                        responseObjectPatterns = responseObjectPatterns,
                        argumentsHavingDefaultValues = argumentWithDefaultValue.keys
                    ),
                    responsePattern
                )
            }
        }

        /**
         * The second element of the pair is null when the argument declares no default.
         */
        private fun argumentDefaults(inputValueDefinitions: List<InputValueDefinition>): Map<String, Pair<Type<*>, Value<*>?>> {
            return inputValueDefinitions.associate {
                it.name to Pair(it.type, it.defaultValue)
            }
        }

        /**
         * GraphQL types are nullable unless wrapped in NonNullType, so the NonNull wrapper is
         * removed first and nullability is applied last. For example, [Int!] is nullable with a
         * ListType base whose element is Int!, which gives AnyPattern([ListPattern(NumberPattern),
         * NullPattern]). String! gives a bare StringPattern.
         */
        private fun toPattern(type: Type<*>): Pattern {
            val (isNullable, baseType) = if (type is NonNullType) {
                false to type.type
            } else {
                true to type
            }

            val actualPattern =
                when (baseType) {
                    is TypeName ->
                        namedTypePattern(baseType)
                    is ListType -> {
                        ListPattern(toPattern(baseType.type))
                    }
                    else ->
                        throw ContractException("GraphQL type $baseType not recognized")
                }

            return if (isNullable) {
                AnyPattern(listOf(actualPattern, NullPattern))
            } else {
                actualPattern
            }
        }

        /**
         * Built-in scalars and a fixed set of common scalar names map to core patterns. Any other
         * name becomes a DeferredPattern("(Name)") that is resolved by key at match time, which is
         * why every pattern map uses the parenthesised key.
         */
        private fun namedTypePattern(baseType: TypeName): Pattern =
            when (baseType.name) {
                Scalars.GraphQLInt.name, "BigInt", "Long" -> NumberPattern(isDoubleFormat = false)
                Scalars.GraphQLFloat.name, "Double", "Decimal", "BigDecimal" -> NumberPattern(isDoubleFormat = true)
                Scalars.GraphQLString.name, Scalars.GraphQLID.name -> StringPattern()
                Scalars.GraphQLBoolean.name -> BooleanPattern()
                "ISO8601DateTime", "DateTime" -> DateTimePattern
                "JSON" -> AnyJSON()
                "ISO8601Date", "Date" -> DatePattern
                else -> DeferredPattern("(${baseType.name})")
            }

        /**
         * Other Pattern members are delegated to a fixed sample object pattern. matches, however,
         * accepts any JSONObjectValue whatever its keys, and rejects everything else, including
         * null.
         */
        data class AnyJSON(
            val jsonObjectPattern: JSONObjectPattern = JSONObjectPattern(mapOf("key" to StringPattern("value")))
        ) : Pattern by jsonObjectPattern {
            override fun matches(sampleData: io.ralraro.core.value.Value?, resolver: Resolver): Result {
                return if (sampleData is JSONObjectValue) Result.Success()
                else Result.Failure("Expected JSON object, got ${sampleData?.displayableType()}")
            }
        }
    }

    /**
     * Examples are loaded only when dataDirectory is set. Every operation field becomes one
     * scenario, and feature-level example validation runs last when validateExamples is true.
     */
    fun toFeature(validateExamples: Boolean = true, config: RalraroConfig = RalraroConfig()): Feature {
        val examples =
            if (dataDirectory != null)
                // Only the first implicit data directory is read, and it is not searched
                // recursively. listFiles returns null when that path is not a directory, which
                // leaves no examples.
                File(API.implicitContractDataDirs(listOf(dataDirectory)).first())
                    .listFiles()
                    ?.filter { it.isFile && GraphQLExample.isExampleFile(it) }
                    ?.let {
                        // Files are grouped by "operationType operationName", which must equal the
                        // "$rootFieldType $fieldName" key that loadExamples looks up. One file
                        // that fails to parse is rethrown as a ContractException and aborts the
                        // whole feature.
                        it.groupBy {
                            val example = try {
                                GraphQLExample.parseExample(it)
                            } catch(t: Throwable) {
                                throw ContractException(exceptionCauseMessage(t))
                            }
                            "${example.operationType} ${example.operationName}"

                        }
                    } ?: emptyMap()
            else
                emptyMap()

        val scenarios = this.operations.flatMap { (operationKey, fieldOperations) ->
            val rootFieldType = this.rootTypeNames.getValue(operationKey)

            fieldOperations.map { (fieldName, fieldOperation) ->
                val path = buildHttpPathPattern("/graphql")

                val httpRequestPattern = HttpRequestPattern(
                    method = "POST",
                    httpPathPattern = path,
                    body = fieldOperation.requestPattern
                )

                val httpResponsePattern = HttpResponsePattern(
                    status = 200,
                    body = fieldOperation.responsePattern
                )

                // rootFieldType comes from rootTypeNames, so example keys use that value and not
                // the root type name itself.
                val rows = loadExamples("$rootFieldType $fieldName", examples, patterns, fieldOperation, validateExamples)

                // All rows are grouped under the column names of the first row.
                val scenarioExamples = if (rows.isNotEmpty())
                    listOf(Examples(rows.first().columnNames, rows))
                else
                    emptyList()

                // The scenario is identified by OperationIdentifier's qualified name, while
                // customName uses the root type name as written in the schema.
                Scenario(
                    OperationIdentifier(rootFieldType, fieldName).qualifiedName,
                    httpRequestPattern,
                    httpResponsePattern,
                    emptyMap(),
                    scenarioExamples,
                    patterns,
                    emptyMap(),
                    customName = "$operationKey $fieldName",
                    sourceProvider = dataDirectory
                )
            }
        }

        return Feature(
            name = "GraphQL Specification",
            scenarios = scenarios,
            path = dataDirectory ?: "",
            ralraroConfig = config,
            sourceProvider = dataDirectory
        ).also {
            if (validateExamples) it.validateExamplesOrException(false)
        }
    }

    /**
     * Returns one Row per example file registered under operationKey, or an empty list when there
     * are none. Each file is parsed again here, separately from the grouping step.
     */
    private fun loadExamples(
        operationKey: String,
        examples: Map<String, List<File>>,
        patterns: Map<String, Pattern>,
        fieldOperation: GraphQLFieldOperation,
        validateExamples: Boolean
    ): List<Row> {
        if (!examples.containsKey(operationKey)) return emptyList()

        val exampleFiles = examples.getValue(operationKey)
        return exampleFiles.map {
            val example = GraphQLExample.parseExample(it)

            val defaultResolver = Resolver(
                newPatterns = patterns
            )

            if(validateExamples) {
                // Any validation error is rethrown with its cause message and a breadcrumb naming
                // the file's canonical path and the operation key.
                attempt(breadCrumb = "Error validating response body in the example file '${it.canonicalPath}' linked to operation '$operationKey'") {
                    try {
                        validateExample(example, fieldOperation, defaultResolver)
                    }catch (t: Throwable) {
                        throw Exception(exceptionCauseMessage(t))
                    }
                }
            }

            val responsePattern = fieldOperation.responsePattern
            // When the example's response is blank, no response pattern is passed to toJSON, so
            // the row is built without one.
            ExampleFromFile(
                example.toJSON(
                    responseBodyPattern = if (example.response.isNotBlank()) responsePattern else null,
                    resolver = defaultResolver
                ),
                it
            ).toRow()
        }
    }

    /**
     * Walks every ObjectTypePattern field of every JSONObjectPattern in patterns and unwraps it
     * down to its innermost type. It throws on the first DeferredPattern whose name is not a key
     * of patterns, for example "(Adress) not defined".
     */
    fun validateReferences() {
        val jsonPatterns =
            patterns.values.filterIsInstance<JSONObjectPattern>()

        jsonPatterns.forEach { jsonObjectPattern ->
            val values = jsonObjectPattern.pattern.values
            val unknownPattern =
                values
                    .asSequence()
                    .filterIsInstance<ObjectTypePattern>()
                    .map { it.pattern }
                    .map {
                        // A nullable field is AnyPattern(actual, NullPattern) and a list field is
                        // ListPattern(element); both are unwrapped, at every level, down to the
                        // type whose name must exist.
                        generateSequence(it) { pattern ->
                            when (pattern) {
                                is AnyPattern -> pattern.pattern.first { it !is NullPattern }
                                is ListPattern -> pattern.pattern
                                else -> null
                            }
                        }.last()
                    }
                    .find { it is DeferredPattern && it.pattern !in patterns.keys }

            // Only the first unknown name found in each object pattern is reported, and the throw
            // ends the check for all remaining types.
            if (unknownPattern != null) {
                throw ContractException(
                    "${(unknownPattern as DeferredPattern).pattern} not defined",
                )
            }
        }
    }

    /**
     * Examples with a blank response are skipped. Otherwise only the fields selected in the
     * example's request are matched against the parsed response body, with the printable request
     * used as the match key.
     */
    private fun validateExample(
        example: GraphQLExample,
        fieldOperation: GraphQLFieldOperation,
        resolver: Resolver
    ) {
        if(example.response.isBlank()) return

        val requestDetails =
            GraphQLRequestDetails.parse(example.printableRequest)

        match(
            example.parsedResponseBody(fieldOperation.responsePattern, resolver),
            fields = requestDetails.selectedFields,
            resolver = resolver,
            key = example.printableRequest
        ).throwOnFailure()

    }

}
