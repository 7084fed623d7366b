/*
 * Wraps a GraphQL object type's pattern together with its field arguments, and forwards matching,
 * generation, parsing, negatives, encompassing and type naming to the wrapped pattern. Only
 * variant generation uses the arguments. Keys of nullable arguments without a default get a
 * trailing "?", argument maps are built from key combinations against a row, and each map is
 * paired with every variant of the wrapped pattern.
 */
package io.ralraro.graphql.contract

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.forEachKeyCombinationIn
import io.ralraro.core.value.Value
import io.ralraro.graphql.query2.isNullablePattern

data class ObjectTypePattern(override val pattern: Pattern, val arguments: Map<String, GraphQLArgumentWithDefaultValue>) : Pattern {
    override fun generate(resolver: Resolver): Value = pattern.generate(resolver)
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        // An empty Row is passed, so no example values steer the variants, and the ReturnValue
        // wrapper is dropped from each result.
        return newBasedOn(Row(), resolver).map(::unwrapPattern)
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        // nullable arguments without a default value are marked as optional keys
        val argumentsWithOptionMarks: Map<String, GraphQLArgumentWithDefaultValue> = arguments.mapKeys { (key, value) ->
            if(isNullablePattern(value.pattern) && value.defaultValue == null) {
                // Stripping before appending keeps a single mark, so "limit?" stays "limit?" and
                // never becomes "limit??".
                key.removeSuffix("?") + "?"
            }
            else {
                // Keys of non-nullable or defaulted arguments lose any existing mark.
                key.removeSuffix("?")
            }
        }

        return (pattern.newBasedOn(row, resolver) to forEachKeyCombinationIn(
            argumentsWithOptionMarks,
            row
        ) { filteredCombination -> withoutOptionalMarks(filteredCombination) }.distinct()).let { (patterns, argumentMaps) ->
            sequence<ReturnValue<Pattern>> {
                for(pattern in patterns) {
                    // argumentMaps is a sequence, so it is evaluated again for every pattern
                    // variant; 2 variants and 3 maps yield 6 copies.
                    for(argumentMap in argumentMaps) {
                        yield(HasValue(argumentMap.ifValue { copy(pattern = pattern.value, arguments = it) }.value))
                    }
                }
            }
        }
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result = pattern.matches(sampleData, resolver)

    override fun generateWithAll(resolver: Resolver): Value = pattern.generateWithAll(resolver)

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> = pattern.negativeBasedOn(row, resolver, config)

    override fun parse(value: String, resolver: Resolver): Value = pattern.parse(value, resolver)

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result = pattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)

    override fun listOf(
        valueList: List<Value>,
        resolver: Resolver
    ): Value = pattern.listOf(valueList, resolver)

    override val typeAlias: String?
        get() = pattern.typeAlias

    override val typeName: String
        get() = pattern.typeName

    private fun unwrapPattern(value: ReturnValue<out Pattern>): Pattern {
        return value.value
    }

    private fun withoutOptionalMarks(map: Map<String, GraphQLArgumentWithDefaultValue>): Sequence<ReturnValue<Map<String, GraphQLArgumentWithDefaultValue>>> =
        map.mapKeys { it.key.removeSuffix("?") }.let { HasValue(it) }.let { sequenceOf(it) }


}
