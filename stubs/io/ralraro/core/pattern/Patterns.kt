// Stand-in for the outside library's patterns: objects with optional "key?" entries, lists, unions,
// enums, exact values, scalars and "(Type)" references resolved through the Resolver.
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.mismatchResult
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlin.random.Random

private fun mismatch(expected: String, actual: Value?, resolver: Resolver): Result.Failure =
    resolver.mismatchMessages.valueMismatchFailure(expected, actual, resolver.mismatchMessages)

/** Names of the types a pattern refers to through references, unions, lists and wrappers. */
private fun referredTypes(pattern: Pattern): List<String> = when (pattern) {
    is DeferredPattern -> listOf(pattern.pattern)
    is AnyPattern -> pattern.pattern.flatMap { referredTypes(it) }
    is ListPattern -> referredTypes(pattern.pattern)
    is JSONObjectPattern -> emptyList()
    else -> (pattern.pattern as? Pattern)?.let { referredTypes(it) } ?: emptyList()
}

/** True when generating the pattern would go back into a type that is being generated already. */
private fun isCyclic(pattern: Pattern, resolver: Resolver): Boolean = referredTypes(pattern).any { resolver.isCycle(it) }

private fun randomString(): String = (1..5).map { ('a'..'z').random() }.joinToString("")

enum class AdditionalProperties {
    NoAdditionalProperties, FreeForm
}

data class JSONObjectPattern(
    override val pattern: Map<String, Pattern> = emptyMap(),
    override val typeAlias: String? = null,
    val additionalProperties: AdditionalProperties = AdditionalProperties.NoAdditionalProperties,
) : Pattern {
    override val typeName: String = "json object"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return mismatch(typeName, sampleData, resolver)
        val expected = pattern.mapKeys { it.key.removeSuffix("?") }
        val missing = pattern.keys.filter { !it.endsWith("?") && it !in sampleData.jsonObject }.map {
            Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("key", it), breadCrumb = it)
        }
        val unexpected = if (additionalProperties == AdditionalProperties.FreeForm) emptyList() else
            (sampleData.jsonObject.keys - expected.keys).map {
                Result.Failure(resolver.mismatchMessages.unexpectedKey("key", it), breadCrumb = it)
            }
        val values = sampleData.jsonObject.filterKeys { it in expected }.map { (key, value) ->
            expected.getValue(key).matches(value, resolver).breadCrumb(key)
        }
        return Result.fromResults(missing + unexpected + values)
    }

    override fun generate(resolver: Resolver): Value = JSONObjectValue(
        pattern.filterNot { (key, value) -> key.endsWith("?") && isCyclic(value, resolver) }
            .entries.associate { (key, value) -> key.removeSuffix("?") to value.generate(resolver) }
    )

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> =
        forEachKeyCombinationIn(pattern, row) { sequenceOf(HasValue(it)) }.map { it.ifValue { keys -> copy(pattern = keys) } }

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val other = resolvedHop(otherPattern, otherResolver)
        if (other is ExactValuePattern) return matches(other.pattern, thisResolver)
        if (other !is JSONObjectPattern) return Result.Failure(thisResolver.mismatchMessages.mismatchMessage(typeName, other.typeName))
        val otherKeys = other.pattern.mapKeys { it.key.removeSuffix("?") }
        val results = pattern.map { (key, valuePattern) ->
            val name = key.removeSuffix("?")
            val otherValue = otherKeys[name]
            when {
                otherValue != null -> valuePattern.encompasses(otherValue, thisResolver, otherResolver, typeStack).breadCrumb(name)
                key.endsWith("?") -> Result.Success()
                else -> Result.Failure(thisResolver.mismatchMessages.expectedKeyWasMissing("key", name), breadCrumb = name)
            }
        } + (otherKeys.keys - pattern.keys.map { it.removeSuffix("?") }.toSet()).map {
            Result.Failure(thisResolver.mismatchMessages.unexpectedKey("key", it), breadCrumb = it)
        }
        return Result.fromResults(results)
    }
}

data class ListPattern(override val pattern: Pattern, override val typeAlias: String? = null) : Pattern {
    override val typeName: String = "list of ${pattern.typeName}"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch("list", sampleData, resolver)
        return Result.fromResults(sampleData.list.mapIndexed { index, value -> pattern.matches(value, resolver).breadCrumb("[$index]") })
    }

    override fun generate(resolver: Resolver): Value =
        if (isCyclic(pattern, resolver)) JSONArrayValue() else JSONArrayValue((1..Random.nextInt(1, 4)).map { pattern.generate(resolver) })

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        when (val other = resolvedHop(otherPattern, otherResolver)) {
            is ListPattern -> pattern.encompasses(other.pattern, thisResolver, otherResolver, typeStack)
            else -> super.encompasses(other, thisResolver, otherResolver, typeStack)
        }
}

data class AnyPattern(override val pattern: List<Pattern>, override val typeAlias: String? = null) : Pattern {
    override val typeName: String
        get() = pattern.joinToString(" or ") { it.typeName }

    private val nonNull: List<Pattern>
        get() = pattern.filter { it !is NullPattern }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val results = pattern.map { it.matches(sampleData, resolver) }
        if (results.any { it.isSuccess() }) return Result.Success()
        // A nullable value that is not null is reported against its non-null type alone.
        if (nonNull.size == 1 && sampleData != null && sampleData != NullValue) return results[pattern.indexOf(nonNull.single())]
        return mismatch(typeName, sampleData, resolver)
    }

    override fun generate(resolver: Resolver): Value {
        if (nonNull.size < pattern.size && (nonNull.isEmpty() || isCyclic(this, resolver))) return NullValue
        return nonNull.random().generate(resolver)
    }

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val others = when (val other = resolvedHop(otherPattern, otherResolver)) {
            is AnyPattern -> other.pattern
            else -> listOf(other)
        }
        return Result.fromResults(others.map { other ->
            val results = pattern.map { it.encompasses(other, thisResolver, otherResolver, typeStack) }
            results.firstOrNull { it.isSuccess() } ?: results.last()
        })
    }
}

object NullPattern : Pattern {
    override val pattern: Any? = null
    override val typeAlias: String? = null
    override val typeName: String = "null"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData == NullValue) Result.Success() else mismatch(typeName, sampleData, resolver)

    override fun generate(resolver: Resolver): Value = NullValue
}

data class NumberPattern(val isDoubleFormat: Boolean = true, override val typeAlias: String? = null) : Pattern {
    override val pattern: Any? = null
    override val typeName: String = "number"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is NumberValue) return mismatch(typeName, sampleData, resolver)
        val number = sampleData.number
        val whole = number !is Double && number !is Float || number.toDouble() % 1.0 == 0.0
        return if (isDoubleFormat || whole) Result.Success() else mismatch("integer", sampleData, resolver)
    }

    override fun generate(resolver: Resolver): Value =
        if (isDoubleFormat) NumberValue(Random.nextInt(1, 1000) + Random.nextInt(1, 100) / 100.0) else NumberValue(Random.nextInt(1, 1000))
}

data class StringPattern(val example: String? = null, override val typeAlias: String? = null) : Pattern {
    override val pattern: Any? = null
    override val typeName: String = "string"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is StringValue) Result.Success() else mismatch(typeName, sampleData, resolver)

    override fun generate(resolver: Resolver): Value = StringValue(example ?: randomString())
}

data class BooleanPattern(override val typeAlias: String? = null) : Pattern {
    override val pattern: Any? = null
    override val typeName: String = "boolean"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is BooleanValue) Result.Success() else mismatch(typeName, sampleData, resolver)

    override fun generate(resolver: Resolver): Value = BooleanValue(Random.nextBoolean())
}

/** A string pattern whose text must parse with the given check. */
abstract class FormattedStringPattern(override val typeName: String, private val check: (String) -> Any, private val example: () -> String) : Pattern {
    override val pattern: Any? = null
    override val typeAlias: String? = null

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is StringValue && runCatching { check(sampleData.string) }.isSuccess) Result.Success()
        else mismatch(typeName, sampleData, resolver)

    override fun generate(resolver: Resolver): Value = StringValue(example())
}

object DatePattern : FormattedStringPattern("date", { LocalDate.parse(it) }, { LocalDate.now().toString() })

object DateTimePattern : FormattedStringPattern("datetime", { OffsetDateTime.parse(it) }, { OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) })

object EmptyStringPattern : Pattern {
    override val pattern: Any? = null
    override val typeAlias: String? = null
    override val typeName: String = "empty string"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is StringValue && sampleData.string.isEmpty()) Result.Success() else mismatch(typeName, sampleData, resolver)

    override fun generate(resolver: Resolver): Value = StringValue("")
}

object AnythingPattern : Pattern {
    override val pattern: Any? = null
    override val typeAlias: String? = null
    override val typeName: String = "anything"

    override fun matches(sampleData: Value?, resolver: Resolver): Result = Result.Success()

    override fun generate(resolver: Resolver): Value = StringValue(randomString())
}

/** A "(Type)" reference, looked up in the resolver each time it is used. */
data class DeferredPattern(override val pattern: String) : Pattern {
    override val typeAlias: String = pattern
    override val typeName: String = pattern.removeSurrounding("(", ")")

    override fun matches(sampleData: Value?, resolver: Resolver): Result = resolver.getPattern(pattern).matches(sampleData, resolver)

    override fun generate(resolver: Resolver): Value {
        if (resolver.cycleMarkers.count { it == pattern } > 2) throw ContractException("Type $typeName refers to itself without end")
        return resolver.getPattern(pattern).generate(resolver.copy(cycleMarkers = resolver.cycleMarkers + pattern))
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = resolver.getPattern(pattern).newBasedOn(row, resolver)

    override fun parse(value: String, resolver: Resolver): Value = resolver.getPattern(pattern).parse(value, resolver)

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val pair = PairOfTypes(pattern, otherPattern.typeAlias)
        if (pair in typeStack) return Result.Success()
        return thisResolver.getPattern(pattern).encompasses(otherPattern, thisResolver, otherResolver, typeStack + pair)
    }
}

data class EnumPattern(val values: List<Value>, override val typeAlias: String? = null) : Pattern {
    override val pattern: Any = values
    override val typeName: String = "enum"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData != null && values.any { it.toStringLiteral() == sampleData.toStringLiteral() && sampleData !is NullValue }) Result.Success()
        else mismatch("one of ${values.joinToString(", ") { it.toStringLiteral() }}", sampleData, resolver)

    override fun generate(resolver: Resolver): Value = values.random()

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = values.asSequence().map { HasValue(ExactValuePattern(it)) }
}

data class ExactValuePattern(override val pattern: Value, override val typeAlias: String? = null) : Pattern {
    override val typeName: String = pattern.displayableValue()

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData != null && sampleData.javaClass == pattern.javaClass && sampleData.toStringLiteral() == pattern.toStringLiteral()) Result.Success()
        else if (sampleData != null && sampleData.toStringLiteral() == pattern.toStringLiteral() && sampleData.displayableType() == pattern.displayableType()) Result.Success()
        else mismatchResult(pattern.displayableValue(), sampleData?.displayableValue() ?: "null", resolver.mismatchMessages)

    override fun generate(resolver: Resolver): Value = pattern
}
