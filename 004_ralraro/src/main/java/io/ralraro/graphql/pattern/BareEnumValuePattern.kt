/*
 * Wraps an EnumPattern so enum values are carried as BareValue wrappers around string values. Most
 * members forward unchanged to the wrapped pattern. Row-based generation, matching, generation and
 * parsing convert between the enum's own values and BareValue. Incoming BareValue samples are
 * unwrapped before the enum pattern sees them, and outgoing values are rewrapped.
 */
package io.ralraro.graphql.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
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

class BareEnumValuePattern(override val pattern: EnumPattern) : Pattern {
    override val typeAlias: String? get() = pattern.typeAlias
    override val typeName: String get() = pattern.typeName

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return pattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        return pattern.generateWithAll(resolver)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return pattern.listOf(valueList, resolver)
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        return pattern.negativeBasedOn(row, resolver, config)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return pattern.newBasedOn(resolver)
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        return pattern.newBasedOn(row, resolver)
            .map {
                // Each pattern the enum yields is cast to ExactValuePattern, so a value of any
                // other type throws ClassCastException. Its value is replaced by a BareValue
                // holding that value's string form.
                it.ifValue { pattern ->
                    val exactValuePattern = pattern as ExactValuePattern
                    exactValuePattern.copy(
                        pattern = BareValue(exactValuePattern.pattern.toStringValue())
                    )
                }
            }
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        // A BareValue is unwrapped to its inner string so the enum pattern compares the plain
        // string. Any other sample, including null, is passed through unchanged.
        return if (sampleData is BareValue) {
            pattern.matches(sampleData.string, resolver)
        } else pattern.matches(sampleData, resolver)
    }

    override fun generate(resolver: Resolver): Value {
        // The generated value's string literal becomes a new StringValue, which is then wrapped.
        return BareValue(StringValue(pattern.generate(resolver).toStringLiteral()))
    }

    override fun parse(value: String, resolver: Resolver): Value {
        // The enum pattern parses and checks the text first; only its string form is kept in the
        // wrapper.
        return BareValue(pattern.parse(value, resolver).toStringValue())
    }
}
