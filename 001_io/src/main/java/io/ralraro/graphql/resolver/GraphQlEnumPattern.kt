/*
 * Adapts an EnumPattern to GraphQL, where enum values are written without quotes, by wrapping
 * values in BareValue. Incoming BareValues are unwrapped before the enum check. Values it
 * generates, parses or derives from a row are rewrapped as bare, and every other Pattern call is
 * forwarded to the enum pattern unchanged. No state is kept beyond the enum pattern.
 */
package io.ralraro.graphql.resolver

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.value.BareValue
import kotlin.sequences.Sequence

/**
 * The enum pattern is public, and every answer not rewritten here comes straight from it, so its
 * type name and alias are this pattern's too.
 */
class GraphQlEnumPattern(val enumPattern: EnumPattern) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        // A BareValue is checked through its stringValue, so an unquoted token such as ACTIVE is
        // tested as the string ACTIVE. A null or any other value goes to the enum pattern as is.
        return if (sampleData is BareValue)
            this.enumPattern.matches(sampleData.stringValue, resolver)
        else this.enumPattern.matches(sampleData, resolver)
    }

    override fun generate(resolver: Resolver): Value {
        // The enum's generated value is rendered with toStringLiteral, put in a StringValue, then
        // wrapped as bare so it is emitted unquoted.
        return BareValue(StringValue(this.enumPattern.generate(resolver).toStringLiteral()))
    }

    // Replaces the exact value with its bare (unquoted) form
    private fun stringifyExactPattern(pattern: Pattern): Pattern {
        // The pattern must be an ExactValuePattern, or the cast throws ClassCastException. The
        // data-class copy keeps its other properties and swaps only the value.
        return (pattern as ExactValuePattern).copy(BareValue(pattern.pattern.toStringValue()))
    }

    private fun stringifyReturnValue(value: ReturnValue<Pattern>): ReturnValue<Pattern> {
        return value.ifValue { stringifyExactPattern(it) }
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        // Each row-derived result from the enum pattern is mapped through stringifyReturnValue, so
        // the enum's newBasedOn must yield ExactValuePattern values. Sequence mapping is lazy, so
        // a failing cast surfaces only when that element is consumed.
        return this.enumPattern.newBasedOn(row, resolver).map { stringifyReturnValue(it) }
    }

    override fun parse(value: String, resolver: Resolver): Value {
        // The enum pattern parses the text first; only its result is turned into a string value
        // and wrapped as bare.
        return BareValue(this.enumPattern.parse(value, resolver).toStringValue())
    }

    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        // List matching is forwarded without unwrapping, so BareValue elements reach the enum
        // pattern as they are.
        return this.enumPattern.matches(sampleData, resolver)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        // Unlike generate, this result is not wrapped in BareValue.
        return this.enumPattern.generateWithAll(resolver)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return this.enumPattern.newBasedOn(resolver)
    }

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
        return this.enumPattern.negativeBasedOn(row, resolver, config)
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return this.enumPattern.patternSet(resolver)
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return this.enumPattern.parseToType(valueString, resolver)
    }

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        return this.enumPattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)
    }

    override fun encompasses(others: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, lengthError: String, typeStack: Set<PairOfTypes>): ConsumeResult<Pattern, Pattern> {
        return this.enumPattern.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)
    }

    override fun fitsWithin(otherPatterns: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        return this.enumPattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return this.enumPattern.listOf(valueList, resolver)
    }

    override fun toNullable(defaultValue: String?): Pattern {
        return this.enumPattern.toNullable(defaultValue)
    }

    override fun resolveSubstitutions(substitution: Substitution, value: Value, resolver: Resolver, key: String?): ReturnValue<Value> {
        return this.enumPattern.resolveSubstitutions(substitution, value, resolver, key)
    }

    override val typeAlias: String?
        get() = this.enumPattern.typeAlias
    override val typeName: String
        get() = this.enumPattern.typeName
    override val pattern: Any
        get() = this.enumPattern

    override fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> {
        return this.enumPattern.getTemplateTypes(key, value, resolver)
    }

    override fun fillInTheBlanks(value: Value, resolver: Resolver, removeExtraKeys: Boolean): ReturnValue<Value> {
        return this.enumPattern.fillInTheBlanks(value, resolver, removeExtraKeys)
    }

    override fun addTypeAliasesToConcretePattern(concretePattern: Pattern, resolver: Resolver, typeAlias: String?): Pattern {
        return this.enumPattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value {
        return this.enumPattern.eliminateOptionalKey(value, resolver)
    }

    override fun fixValue(value: Value, resolver: Resolver): Value {
        return this.enumPattern.fixValue(value, resolver)
    }

    override fun patternFrom(
        value: Value,
        resolver: Resolver,
        parseValueToType: (Value) -> Pattern
    ): Pattern = this.enumPattern.patternFrom(value, resolver, parseValueToType)
}
