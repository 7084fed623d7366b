// Stand-in for the outside library's pattern contract and its helpers: rows, return values, parsing.
package io.ralraro.core.pattern

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

interface Pattern {
    val pattern: Any?
    val typeAlias: String?
    val typeName: String

    fun matches(sampleData: Value?, resolver: Resolver): Result

    fun generate(resolver: Resolver): Value

    fun generateWithAll(resolver: Resolver): Value = generate(resolver)

    /** Variants of this pattern for test generation (for objects, optional keys present and absent). */
    fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))

    fun newBasedOn(resolver: Resolver): Sequence<Pattern> = newBasedOn(Row(), resolver).map { it.value }

    /** Variants that a correct service must reject. */
    fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration = NegativePatternConfiguration()): Sequence<ReturnValue<Pattern>> =
        emptySequence()

    /** The value that the text stands for; matching it is left to the caller. */
    fun parse(value: String, resolver: Resolver): Value = parsedValue(value)

    /** Whether every value that otherPattern accepts is accepted here too. */
    fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes> = emptySet()): Result =
        when (val other = resolvedHop(otherPattern, otherResolver)) {
            is ExactValuePattern -> matches(other.pattern, thisResolver)
            is AnyPattern -> Result.fromResults(other.pattern.map { encompasses(it, thisResolver, otherResolver, typeStack) })
            else -> if (other.javaClass == resolvedHop(this, thisResolver).javaClass) Result.Success()
            else Result.Failure(thisResolver.mismatchMessages.mismatchMessage(typeName, other.typeName))
        }

    fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
}

data class PairOfTypes(val typeAlias1: String?, val typeAlias2: String?)

class ContractException(val errorMessage: String = "", val breadCrumb: String = "", val exceptionCause: Throwable? = null) :
    Exception(if (breadCrumb.isBlank()) errorMessage else ">> $breadCrumb${System.lineSeparator()}$errorMessage", exceptionCause)

/** Runs fn; any exception is rethrown as a ContractException carrying the message or breadcrumb. */
fun <T> attempt(errorMessage: String = "", breadCrumb: String = "", fn: () -> T): T = try {
    fn()
} catch (e: Throwable) {
    val cause = io.ralraro.core.utilities.exceptionCauseMessage(e)
    throw ContractException(if (errorMessage.isBlank()) cause else "$errorMessage${System.lineSeparator()}$cause", breadCrumb, e)
}

sealed class ReturnValue<out T> {
    abstract val value: T

    abstract fun <U> ifValue(fn: (T) -> U): ReturnValue<U>

    fun <U> ifHasValue(fn: (HasValue<T>) -> ReturnValue<U>): ReturnValue<U> = when (this) {
        is HasValue -> fn(this)
        is HasFailure -> this
    }

    fun <U> withDefault(default: U, fn: (T) -> U): U = when (this) {
        is HasValue -> fn(value)
        is HasFailure -> default
    }
}

data class HasValue<out T>(override val value: T, val message: String = "") : ReturnValue<T>() {
    override fun <U> ifValue(fn: (T) -> U): ReturnValue<U> = HasValue(fn(value), message)
}

data class HasFailure(val failure: Result.Failure) : ReturnValue<Nothing>() {
    override val value: Nothing
        get() = throw ContractException(failure.reportString())

    override fun <U> ifValue(fn: (Nothing) -> U): ReturnValue<U> = this
}

/** One example row: named columns, and the request body of the example when it has one. */
data class Row(
    val columnNames: List<String> = emptyList(),
    val values: List<String> = emptyList(),
    val requestBodyJSONExample: JSONExample? = null,
    val name: String = "",
    val responseExample: Value? = null,
) {
    constructor(map: Map<String, String>) : this(map.keys.toList(), map.values.toList())

    fun containsField(key: String): Boolean = key in columnNames

    fun getField(columnName: String): String = values[columnNames.indexOf(columnName)]
}

data class JSONExample(val jsonObject: Value, val row: Row)

data class Examples(val columnNames: List<String> = emptyList(), val rows: List<Row> = emptyList())

/** The pattern a DeferredPattern names, followed until it is no longer a reference. */
fun resolvedHop(pattern: Pattern, resolver: Resolver): Pattern =
    if (pattern is DeferredPattern) resolvedHop(resolver.getPattern(pattern.pattern), resolver) else pattern

/**
 * Every combination of the map's keys that keeps its mandatory keys: once with all optional keys
 * ("key?") and once without them.
 */
fun <V> forEachKeyCombinationIn(
    map: Map<String, V>,
    row: Row,
    creator: (Map<String, V>) -> Sequence<ReturnValue<Map<String, V>>>
): Sequence<ReturnValue<Map<String, V>>> {
    val mandatory = map.filterKeys { !it.endsWith("?") }
    return listOf(map, mandatory).distinct().asSequence().flatMap { creator(it) }
}

private val jsonReader = ObjectMapper()

fun toValue(node: JsonNode): Value = when {
    node.isObject -> JSONObjectValue(node.fields().asSequence().associate { it.key to toValue(it.value) })
    node.isArray -> JSONArrayValue(node.map { toValue(it) })
    node.isNull || node.isMissingNode -> NullValue
    node.isBoolean -> BooleanValue(node.booleanValue())
    node.isIntegralNumber -> NumberValue(node.numberValue())
    node.isNumber -> NumberValue(node.doubleValue())
    else -> StringValue(node.asText())
}

fun parsedValue(content: String?): Value {
    val text = content?.trim() ?: return NullValue
    if (text.isEmpty()) return StringValue("")
    return try {
        toValue(jsonReader.readTree(text))
    } catch (e: Exception) {
        StringValue(text)
    }
}

fun parsedJSONObject(content: String): JSONObjectValue = attempt("Expected a JSON object: $content") { toValue(jsonReader.readTree(content)) as JSONObjectValue }

fun parsedJSONArray(content: String): JSONArrayValue = attempt("Expected a JSON array: $content") { toValue(jsonReader.readTree(content)) as JSONArrayValue }
