/*
 * Forwards every Pattern member to a delegate, which is AnythingPattern by default, except two
 * overrides. encompasses succeeds for any other pattern without consulting the delegate. Row-based
 * generation yields only this pattern rather than variants built from the row.
 */
package io.ralraro.graphql.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row

class CustomScalarPattern(private val delegate: Pattern = AnythingPattern): Pattern by delegate {
    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result = Result.Success()

    /*
    * Return a single HasValue wrapping this pattern instead of the delegate's variants
    * */
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> =
        sequenceOf(HasValue(this))
}
