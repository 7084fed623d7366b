/*
 * Wraps a JSON object pattern so that generated objects carry the set of keys whose values are
 * enums, while every other operation behaves exactly as the wrapped pattern does. The enum keys
 * are worked out on each generate call: each field pattern is checked as either an enum pattern
 * directly or a deferred pattern whose name is a key of enumPatterns. Key names lose a trailing
 * "?" before being recorded. The generated value and that key set are then passed together to
 * EnumObjectValue.
 */
package io.ralraro.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.Value
import io.ralraro.graphql.internal.value.EnumObjectValue

/**
 * The keys of enumPatterns are matched against the name held by a DeferredPattern; only the key
 * set is read, never the patterns themselves.
 */
class EnumAwareObjectPattern(
    val objectPattern: JSONObjectPattern,
    val enumPatterns: Map<String, Pattern>,
) : Pattern {
    /**
     * Pattern, alias and type name come from the wrapped pattern, so the wrapper reports itself as
     * the same type.
     */
    override val pattern: Any
        get() = objectPattern.pattern

    override val typeAlias: String?
        get() = objectPattern.typeAlias

    override val typeName: String
        get() = objectPattern.typeName

    /**
     * From here on each override forwards its arguments unchanged to objectPattern; only generate
     * adds anything.
     */
    override fun addTypeAliasesToConcretePattern(concretePattern: Pattern, resolver: Resolver, typeAlias: String?): Pattern {
        return objectPattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value {
        return objectPattern.eliminateOptionalKey(value, resolver)
    }

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return objectPattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)
    }

    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> {
        return objectPattern.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)
    }

    override fun fillInTheBlanks(value: Value, resolver: Resolver): ReturnValue<Value> {
        return objectPattern.fillInTheBlanks(value, resolver)
    }

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return objectPattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        return objectPattern.generateWithAll(resolver)
    }

    override fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> {
        return objectPattern.getTemplateTypes(key, value, resolver)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return objectPattern.listOf(valueList, resolver)
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        return objectPattern.matches(sampleData, resolver)
    }

    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        return objectPattern.matches(sampleData, resolver)
    }

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
        return objectPattern.negativeBasedOn(row, resolver, config)
    }

    /**
     * Derived patterns come straight from the wrapped pattern and are not wrapped again here.
     */
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return objectPattern.newBasedOn(resolver)
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        return objectPattern.newBasedOn(row, resolver)
    }

    override fun parse(value: String, resolver: Resolver): Value {
        return objectPattern.parse(value, resolver)
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return objectPattern.parseToType(valueString, resolver)
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return objectPattern.patternSet(resolver)
    }

    override fun resolveSubstitutions(substitution: Substitution, value: Value, resolver: Resolver, key: String?): ReturnValue<Value> {
        return objectPattern.resolveSubstitutions(substitution, value, resolver, key)
    }

    override fun toNullable(defaultValue: String?): Pattern {
        return objectPattern.toNullable(defaultValue)
    }

    /**
     * The key set is rebuilt on every call rather than cached, so it always follows the current
     * objectPattern.
     */
    override fun generate(resolver: Resolver): Value {
        val enumKeys = enumKeysToPreserve()
        return EnumObjectValue(objectPattern.generate(resolver), enumKeys)
    }

    // Keys (without the optional "?" marker) whose values are enums, directly or via a known deferred enum type
    private fun enumKeysToPreserve(): Set<String> {
        val objectKeys = objectPattern.pattern
        // For example, with fields status as an EnumPattern, kind? as a DeferredPattern whose name
        // is in enumPatterns, and name as any other pattern, the kept keys are status and kind?.
        val preservedKeys = objectKeys.filterValues { pattern ->
            when(pattern) {
                is DeferredPattern ->  enumPatterns.containsKey(pattern.pattern)
                is EnumPattern -> true
                else -> false
            }
        }.keys

        // Stripping "?" turns kind? into kind, and toSet merges a name that appears both with and
        // without the marker.
        return preservedKeys.map { it.removeSuffix("?") }.toSet()
    }
}
