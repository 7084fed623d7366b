/*
 * Wraps an inner pattern together with a map of named arguments, which lets a field behave exactly
 * like its value type while still carrying its arguments. All Pattern members except newBasedOn
 * and toString forward straight to the inner pattern, so matching, generating, parsing and
 * compatibility checks never look at the arguments. Only the row-based newBasedOn uses them. It
 * crosses each variant of the inner pattern with each combination of arguments produced by
 * forEachKeyCombinationIn. A nullable argument with no default is marked with a trailing '?' so
 * that the combination step treats it as optional. The overload without a row calls the row-based
 * one with an empty Row.
 */
package io.ralraro.graphql.contract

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
import io.ralraro.graphql.contract.response.isNullable

/**
 * Keys in arguments may already end in '?'. newBasedOn strips that marker and then re-applies it
 * by its own rule, so a '?' given by the caller does not by itself make an argument optional.
 */
data class FieldPattern(
    override val pattern: Pattern,
    val arguments: Map<String, ArgumentWithDefault>
) : Pattern {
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

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value {
        return pattern.eliminateOptionalKey(value, resolver)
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

    override fun getTemplateTypes(
        key: String,
        value: Value,
        resolver: Resolver
    ): ReturnValue<Map<String, Pattern>> {
        return pattern.getTemplateTypes(key, value, resolver)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return pattern.listOf(valueList, resolver)
    }

    /**
     * Sample data is judged only by the inner pattern, so a value matches no matter what arguments
     * this field declares.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        return pattern.matches(sampleData, resolver)
    }

    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        return pattern.matches(sampleData, resolver)
    }

    override fun
            negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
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

    override fun toNullable(defaultValue: String?): Pattern {
        return pattern.toNullable(defaultValue)
    }

    override fun generate(resolver: Resolver): Value {
        return pattern.generate(resolver)
    }

    /**
     * This unwrapping works because the row-based overload yields only HasValue entries.
     */
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return newBasedOn(Row(), resolver).map { it.value }
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        // These are the variants of the inner pattern for this row, and each one is later paired
        // with every argument combination.
        val patternValues = pattern.newBasedOn(row, resolver)
        // Nullable arguments without a default value are treated as optional keys
        val argumentsWithInnerRemovalOfNullable = arguments.mapKeys {
            if (it.value.pattern.isNullable() && it.value.defaultValue == null) {
                it.key.removeSuffix("?") + "?"
            } else it.key.removeSuffix("?")
        }
        // forEachKeyCombinationIn decides which optional keys are included in each combination.
        // The callback strips the '?' markers again, so each stored argument map uses plain names.
        // distinct then drops repeated combinations.
        val argumentCombinations = forEachKeyCombinationIn(argumentsWithInnerRemovalOfNullable, row) {
            sequenceOf(HasValue(it.mapKeys { (key, _) -> key.removeSuffix("?") }))
        }.distinct()

        // The result is a Cartesian product with the inner variant in the outer loop. For example,
        // 2 inner variants and 3 argument combinations yield 6 FieldPatterns.
        return sequence {
            for (patternValue in patternValues) {
                for (newArguments in argumentCombinations) {
                    // Each item is a data class copy of this FieldPattern holding the variant's
                    // inner pattern and the combination's arguments, so the receiver itself is
                    // left unchanged.
                    yield(HasValue(newArguments.ifValue { copy(pattern = patternValue.value, arguments = it) }.value))
                }
            }
        }
    }

    override fun toString(): String {
        return "GraphQLFieldPattern(pattern=$pattern, arguments=$arguments)"
    }
}
