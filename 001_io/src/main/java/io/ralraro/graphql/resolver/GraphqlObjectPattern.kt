/*
 * Wraps a JSONObjectPattern so that generated values carry a set of required keys, while every
 * other Pattern operation goes unchanged to the wrapped pattern. Only generate adds behaviour: it
 * works out the key set from the wrapped pattern's entries and puts it, with the value the wrapped
 * pattern generates, into a KeyedJsonObjectValue. The constructor's map of named patterns decides
 * whether a deferred reference counts toward that set. Nothing is cached, so each generate call
 * recomputes the keys.
 */
package io.ralraro.graphql.resolver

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
import io.ralraro.graphql.value.KeyedJsonObjectValue

/**
 * objectPattern supplies the structure and all delegated behaviour, while patterns is read only
 * when collecting required keys, as a lookup of known deferred names.
 */
class GraphqlObjectPattern(
    val objectPattern: JSONObjectPattern,
    val patterns: Map<String, Pattern>
) : Pattern {
    /**
     * Keys come from the pattern definition, not from the generated value, and the object itself
     * comes straight from the wrapped pattern.
     */
    override fun generate(resolver: Resolver): Value {
        val requiredKeys: Set<String> = collectRequiredKeys()
        return KeyedJsonObjectValue(objectPattern.generate(resolver), requiredKeys)
    }

    // Keys holding enums or references to known patterns, without the optional "?" suffix
    private fun collectRequiredKeys(): Set<String> =
        objectPattern.pattern
            .filterValues {
                // The filterValues lambda has no receiver, so this is the GraphqlObjectPattern and
                // its patterns map is consulted. For example, given entries "id" holding an
                // EnumPattern, "owner?" holding a DeferredPattern whose pattern string is a key of
                // patterns, and "name" holding any other pattern, the result is {"id", "owner"}.
                // If "x" and "x?" both qualify, toSet keeps one "x".
                it is EnumPattern ||
                        (it is DeferredPattern && this.patterns.containsKey(it.pattern))
            }
            .keys
            .map { it.removeSuffix("?") }
            .toSet()

    /**
     * Matching ignores the required-key set and the patterns map, so results are exactly those of
     * the wrapped object pattern.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        return objectPattern.matches(sampleData, resolver)
    }

    override fun matches(
        sampleData: List<Value>,
        resolver: Resolver
    ): ConsumeResult<Value, Value> {
        return objectPattern.matches(sampleData, resolver)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        return objectPattern.generateWithAll(resolver)
    }

    override fun newBasedOn(
        row: Row,
        resolver: Resolver
    ): Sequence<ReturnValue<Pattern>> {
        // Derived patterns come straight from the wrapped pattern, and nothing here rewraps them
        // in GraphqlObjectPattern.
        return objectPattern.newBasedOn(row, resolver)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return objectPattern.newBasedOn(resolver)
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        return objectPattern.negativeBasedOn(row, resolver, config)
    }

    override fun parse(
        value: String,
        resolver: Resolver
    ): Value {
        return objectPattern.parse(value, resolver)
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return objectPattern.patternSet(resolver)
    }

    override fun parseToType(
        valueString: String,
        resolver: Resolver
    ): Pattern {
        return objectPattern.parseToType(valueString, resolver)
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

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return objectPattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return objectPattern.listOf(valueList, resolver)
    }

    override fun toNullable(defaultValue: String?): Pattern {
        // The nullable pattern is built from the wrapped pattern alone, and nothing here rewraps
        // it.
        return objectPattern.toNullable(defaultValue)
    }

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?
    ): ReturnValue<Value> {
        return objectPattern.resolveSubstitutions(substitution, value, resolver, key)
    }

    override fun getTemplateTypes(
        key: String,
        value: Value,
        resolver: Resolver
    ): ReturnValue<Map<String, Pattern>> {
        return objectPattern.getTemplateTypes(key, value, resolver)
    }

    override fun fillInTheBlanks(
        value: Value,
        resolver: Resolver,
        removeExtraKeys: Boolean
    ): ReturnValue<Value> {
        return objectPattern.fillInTheBlanks(value, resolver, removeExtraKeys)
    }

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?
    ): Pattern {
        return objectPattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override fun eliminateOptionalKey(
        value: Value,
        resolver: Resolver
    ): Value {
        return objectPattern.eliminateOptionalKey(value, resolver)
    }

    override fun fixValue(
        value: Value,
        resolver: Resolver
    ): Value {
        return objectPattern.fixValue(value, resolver)
    }

    override fun patternFrom(
        value: Value,
        resolver: Resolver,
        parseValueToType: (Value) -> Pattern
    ): Pattern {
        return objectPattern.patternFrom(value, resolver, parseValueToType)
    }

    /**
     * These report the wrapped pattern's alias, name and structure, so callers see the same values
     * as for the plain JSONObjectPattern.
     */
    override val typeAlias: String? get() = objectPattern.typeAlias
    override val typeName: String get() = objectPattern.typeName
    override val pattern: Any get() = objectPattern.pattern

}
