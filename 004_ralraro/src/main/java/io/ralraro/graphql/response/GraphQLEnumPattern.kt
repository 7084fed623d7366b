/*
 * Adapts an EnumPattern so that values it produces are wrapped in EnumValue2, and incoming
 * EnumValue2 values are unwrapped before checking. Most members pass straight through to the enum
 * pattern. generate, parse and the row-based newBasedOn take the enum pattern's results and wrap
 * them as EnumValue2. The nullable-value matches unwraps an EnumValue2 to its string before
 * delegating. Values this pattern generates or parses can therefore be matched again by the same
 * pattern. The enum pattern is fixed at construction and is the only state.
 */
package io.ralraro.graphql.response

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
import io.ralraro.graphql.internal.value.EnumValue2

/**
 * getEnumPattern returns the same instance held in the field. The overrides further down read the
 * wrapped pattern through this getter rather than the field.
 */
class GraphQLEnumPattern(private val enumPattern: EnumPattern) : Pattern {
    fun getEnumPattern(): EnumPattern {
        return enumPattern
    }

    /**
     * typeAlias and typeName come straight from the enum pattern, so this wrapper reports the
     * enum's own type names.
     */
    override val typeAlias: String?
        get() = enumPattern.typeAlias

    override val typeName: String
        get() = enumPattern.typeName

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?
    ): Pattern {
        return enumPattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value {
        return enumPattern.eliminateOptionalKey(value, resolver)
    }

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return enumPattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)
    }

    override fun encompasses(
        others: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> {
        return enumPattern.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)
    }

    override fun fillInTheBlanks(value: Value, resolver: Resolver): ReturnValue<Value> {
        return enumPattern.fillInTheBlanks(value, resolver)
    }

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return enumPattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    /**
     * generateWithAll is forwarded unchanged. Unlike generate, its result is not wrapped in
     * EnumValue2.
     */
    override fun generateWithAll(resolver: Resolver): Value {
        return enumPattern.generateWithAll(resolver)
    }

    override fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> {
        return enumPattern.getTemplateTypes(key, value, resolver)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return enumPattern.listOf(valueList, resolver)
    }

    /**
     * The list form is forwarded as is. Any EnumValue2 in the list reaches the enum pattern
     * without being unwrapped to its string.
     */
    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        return enumPattern.matches(sampleData, resolver)
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        return enumPattern.negativeBasedOn(row, resolver, config)
    }

    /**
     * This overload returns the enum pattern's own variants directly, without the EnumValue2
     * rewrapping done by the row-based overload below.
     */
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return enumPattern.newBasedOn(resolver)
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return enumPattern.parseToType(valueString, resolver)
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return enumPattern.patternSet(resolver)
    }

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?
    ): ReturnValue<Value> {
        return enumPattern.resolveSubstitutions(substitution, value, resolver, key)
    }

    /**
     * The nullable form is built from the bare enum pattern, not from this wrapper. Values
     * generated or parsed through it are therefore not wrapped as EnumValue2 here.
     */
    override fun toNullable(defaultValue: String?): Pattern {
        return enumPattern.toNullable(defaultValue)
    }

    // Enum values are matched on their wrapped string value
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is EnumValue2) this.getEnumPattern()
            .matches(sampleData.getStringValue(), resolver) else this.getEnumPattern().matches(sampleData, resolver)

    /**
     * Generates through the enum pattern, takes that value's literal text and wraps it in a
     * StringValue inside EnumValue2. For example, a generated literal RED becomes
     * EnumValue2(StringValue("RED")). The matches override above unwraps this back to the
     * StringValue before checking.
     */
    override fun generate(resolver: Resolver): Value {
        return EnumValue2(StringValue(getEnumPattern().generate(resolver).toStringLiteral()))
    }

    /**
     * Unlike DelegatingPattern, pattern here is the EnumPattern object itself, not that pattern's
     * own pattern value.
     */
    override val pattern: Any
        get() = getEnumPattern()

    // Each generated exact value is rewrapped as an enum value
    override fun newBasedOn(
        row: Row,
        resolver: Resolver
    ): Sequence<ReturnValue<Pattern>> {
        // Inside ifValue, each pattern from the enum's row-based generation is cast to
        // ExactValuePattern, so any other pattern type throws ClassCastException. The copy keeps
        // the rest of the exact pattern and replaces only its value with the string form wrapped
        // in EnumValue2.
        return getEnumPattern().newBasedOn(row, resolver).map { value: ReturnValue<Pattern> ->
            value.ifValue { pattern: Pattern ->
                val exactPattern = pattern as ExactValuePattern
                exactPattern.copy(
                    pattern = EnumValue2(
                        exactPattern.pattern.toStringValue()
                    )
                )
            }
        }
    }

    /**
     * Parsing delegates to the enum pattern, converts the result with toStringValue and wraps it.
     * Parsed and generated values therefore share the same EnumValue2 shape.
     */
    override fun parse(value: String, resolver: Resolver): Value {
        return EnumValue2(this.getEnumPattern().parse(value, resolver).toStringValue())
    }
}
