/*
 * Wraps a field's value pattern together with the field's GraphQL arguments. Every Pattern member
 * except the two newBasedOn overloads forwards to the wrapped pattern unchanged, so arguments
 * never affect matching, parsing or generation. newBasedOn pairs each variant of the wrapped
 * pattern with each combination of arguments, and builds a new field pattern from every pair.
 */
package io.ralraro.graphql.specification

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.forEachKeyCombinationIn
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.Value
import io.ralraro.graphql.pattern.isNullable

/**
 * arguments is keyed by argument name. A key may end in "?", which newBasedOn removes and then
 * adds back only where its own rule calls for it.
 */
data class GraphQLFieldPattern(val pattern: Pattern, val arguments: Map<String, GraphQLArgumentWithDefaultValue>): Pattern {
    /**
     * typeAlias and typeName both come from the wrapped pattern, so the field reports its
     * underlying type.
     */
    override val typeAlias: String?
        get() = pattern.typeAlias
    override val typeName: String
        get() = pattern.typeName

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?
    ): Pattern {
        return pattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return pattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)
    }

    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> {
        return pattern.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)
    }

    override fun fillInTheBlanks(value: Value, resolver: Resolver): ReturnValue<Value> {
        return pattern.fillInTheBlanks(value, resolver)
    }

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return pattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        return pattern.generateWithAll(resolver)
    }

    override fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> {
        return pattern.getTemplateTypes(key, value, resolver)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return pattern.listOf(valueList, resolver)
    }

    /**
     * Only the wrapped pattern is checked here, and the arguments play no part in the result.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        return pattern.matches(sampleData, resolver)
    }

    override fun matches(
        sampleData: List<Value>,
        resolver: Resolver
    ): ConsumeResult<Value, Value> {
        return pattern.matches(sampleData, resolver)
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        return pattern.negativeBasedOn(row, resolver, config)
    }

    override fun parse(value: String, resolver: Resolver): Value {
        return pattern.parse(value, resolver)
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return pattern.parseToType(valueString, resolver)
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return pattern.patternSet(resolver)
    }

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?
    ): ReturnValue<Value> {
        return pattern.resolveSubstitutions(substitution, value, resolver, key)
    }

    /**
     * The result is built from the wrapped pattern alone, so the arguments are not carried over
     * into the nullable pattern.
     */
    override fun toNullable(defaultValue: String?): Pattern {
        return pattern.toNullable(defaultValue)
    }

    override fun generate(resolver: Resolver): Value {
        return pattern.generate(resolver)
    }

    /**
     * Starts from an empty Row and keeps only the value held by each ReturnValue.
     */
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return newBasedOn(Row(), resolver).map { it.value }
    }

    /**
     * The result is a cross product of the pattern variants and the argument combinations, with
     * pattern variants in the outer loop. For example, 2 variants and 3 combinations give 6 field
     * patterns.
     */
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        val patterns = pattern.newBasedOn(row, resolver)

        // Nullable arguments without a default value are treated as optional keys
        val argumentsWithKeys = arguments.entries.associate { (key, value) ->
            (if(isNullable(value.pattern) && value.defaultValue == null) key.removeSuffix("?")+"?" else
                key.removeSuffix("?")) to value
        }

        // In argumentsWithKeys, a trailing "?" marks an argument as optional for
        // forEachKeyCombinationIn. A nullable argument with no default becomes "filter?", while a
        // nullable argument with a default or a non-null argument keeps a plain name. The lambda
        // strips the marker again, and distinct drops repeated maps.
        val combinations: Sequence<ReturnValue<Map<String, GraphQLArgumentWithDefaultValue>>> = forEachKeyCombinationIn(argumentsWithKeys, row) {
            sequenceOf(HasValue(it.mapKeys { it.key.removeSuffix("?") }))
        }.distinct()

        // Evaluation is lazy, and the combinations sequence is walked once for each pattern
        // variant.
        return sequence {
            // Each copy keeps the variant's pattern and replaces the arguments with that
            // combination's map.
            patterns.forEach { patternValue ->
                combinations.forEach { combination ->
                    yield(HasValue(combination.ifValue { copy(patternValue.value, it) }.value))
                }
            }
        }
    }
}
