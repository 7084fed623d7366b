/*
 * Wraps another Pattern, AnythingPattern unless one is given, and forwards nearly every Pattern
 * call to it unchanged, so matching, generation, parsing and type lookups behave as the wrapped
 * pattern does. Two calls differ: the single-pattern encompasses always succeeds whatever is
 * compared, and the row-based newBasedOn yields this wrapper itself instead of asking the
 * delegate. The class holds no state beyond the delegate, so its calls need no particular order.
 */
package io.ralraro.graphql.resolver

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.Value
import kotlin.sequences.Sequence

/**
 * The delegate is fixed at construction and private; with no argument, matching and generation are
 * whatever AnythingPattern does.
 */
class DelegatingPattern(private val delegate: Pattern = AnythingPattern): Pattern {
    // Any other pattern is accepted
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        // Neither the resolvers nor typeStack are read. Only this overload is lenient: the
        // list-based encompasses and fitsWithin below still defer to the delegate and can fail.
        return Result.Success()
    }

    /**
     * Row values are ignored, and the sequence always has exactly one element, this same wrapper.
     * Callers deriving patterns from a row therefore keep this wrapper and its always-succeeding
     * encompasses.
     */
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        return this.delegate.matches(sampleData, resolver)
    }

    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        return this.delegate.matches(sampleData, resolver)
    }

    override fun generate(resolver: Resolver): Value {
        return this.delegate.generate(resolver)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        return this.delegate.generateWithAll(resolver)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        // Unlike the row-based overload, this returns the delegate's own patterns without wrapping
        // them, so the always-succeeding encompasses does not carry over to them.
        return this.delegate.newBasedOn(resolver)
    }

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
        return this.delegate.negativeBasedOn(row, resolver, config)
    }

    override fun parse(value: String, resolver: Resolver): Value {
        return this.delegate.parse(value, resolver)
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return this.delegate.patternSet(resolver)
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return this.delegate.parseToType(valueString, resolver)
    }

    override fun encompasses(others: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, lengthError: String, typeStack: Set<PairOfTypes>): ConsumeResult<Pattern, Pattern> {
        return this.delegate.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)
    }

    override fun fitsWithin(otherPatterns: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        return this.delegate.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return this.delegate.listOf(valueList, resolver)
    }

    override fun toNullable(defaultValue: String?): Pattern {
        // The nullable pattern is built by the delegate, so the result is no longer a
        // DelegatingPattern.
        return this.delegate.toNullable(defaultValue)
    }

    override fun resolveSubstitutions(substitution: Substitution, value: Value, resolver: Resolver, key: String?): ReturnValue<Value> {
        return this.delegate.resolveSubstitutions(substitution, value, resolver, key)
    }

    override val typeAlias: String?
        get() = this.delegate.typeAlias

    override val typeName: String
        get() = this.delegate.typeName

    /**
     * Exposes the delegate's underlying pattern object rather than the delegate or this wrapper.
     */
    override val pattern: Any
        get() = this.delegate.pattern

    override fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> {
        return this.delegate.getTemplateTypes(key, value, resolver)
    }

    override fun fillInTheBlanks(value: Value, resolver: Resolver, removeExtraKeys: Boolean): ReturnValue<Value> {
        return this.delegate.fillInTheBlanks(value, resolver, removeExtraKeys)
    }

    override fun addTypeAliasesToConcretePattern(concretePattern: Pattern, resolver: Resolver, typeAlias: String?): Pattern {
        return this.delegate.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value {
        return this.delegate.eliminateOptionalKey(value, resolver)
    }

    override fun fixValue(value: Value, resolver: Resolver): Value {
        return this.delegate.fixValue(value, resolver)
    }

    override fun patternFrom(value: Value, resolver: Resolver, parseValueToType: (Value) -> Pattern): Pattern {
        return this.delegate.patternFrom(value, resolver, parseValueToType)
    }
}
