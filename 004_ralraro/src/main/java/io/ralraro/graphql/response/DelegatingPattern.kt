/*
 * Wraps another pattern, by default AnythingPattern, and forwards almost every Pattern member to
 * it. Parsing, generating, matching and fitting therefore behave exactly as the delegate would.
 * Two members differ. The single-pattern encompasses reports success without looking at anything.
 * The row-based newBasedOn yields this wrapper itself instead of variants from the delegate. The
 * delegate reference is the only state, and no call order is required.
 */
package io.ralraro.graphql.response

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

/**
 * The delegate is fixed at construction. With no argument, every forwarded call goes to
 * AnythingPattern, so generate, parse and matches follow that pattern's rules.
 */
class DelegatingPattern(private val delegate: Pattern = AnythingPattern) : Pattern {
    /**
     * pattern, typeAlias and typeName are read from the delegate on each access. Code that
     * inspects type identity therefore sees the wrapped pattern, not this class.
     */
    override val pattern: Any
        get() = delegate.pattern
    override val typeAlias: String?
        get() = delegate.typeAlias
    override val typeName: String
        get() = delegate.typeName

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?
    ): Pattern {
        return delegate.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value {
        return delegate.eliminateOptionalKey(value, resolver)
    }

    /**
     * The list form forwards to the delegate's own list logic. It does not route through the
     * always-successful single-pattern override further down in this class.
     */
    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> {
        return delegate.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)
    }

    override fun fillInTheBlanks(value: Value, resolver: Resolver): ReturnValue<Value> {
        return delegate.fillInTheBlanks(value, resolver)
    }

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return delegate.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    override fun generate(resolver: Resolver): Value {
        return delegate.generate(resolver)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        return delegate.generateWithAll(resolver)
    }

    override fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> {
        return delegate.getTemplateTypes(key, value, resolver)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return delegate.listOf(valueList, resolver)
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        return delegate.matches(sampleData, resolver)
    }

    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        return delegate.matches(sampleData, resolver)
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        return delegate.negativeBasedOn(row, resolver, config)
    }

    /**
     * Unlike the row-based overload at the end, this overload returns whatever variants the
     * delegate produces.
     */
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return delegate.newBasedOn(resolver)
    }

    override fun parse(value: String, resolver: Resolver): Value {
        return delegate.parse(value, resolver)
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return delegate.parseToType(valueString, resolver)
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return delegate.patternSet(resolver)
    }

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?
    ): ReturnValue<Value> {
        return delegate.resolveSubstitutions(substitution, value, resolver, key)
    }

    override fun toNullable(defaultValue: String?): Pattern {
        return delegate.toNullable(defaultValue)
    }

    // Accepts any other pattern
    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        // The other pattern, both resolvers and typeStack are ignored, so this comparison cannot
        // fail whatever is passed in.
        return Result.Success()
    }

    /**
     * The row and resolver are ignored, and the result is a one-element sequence holding this
     * wrapper. Row-driven generation therefore keeps the delegating pattern, with its accepting
     * encompasses, rather than expanding into the delegate's variants.
     */
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        return sequenceOf(HasValue(this))
    }
}
