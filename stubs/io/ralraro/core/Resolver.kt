// Stand-in for the outside library's resolver: named patterns, mismatch wording, request context and cycle guard.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

/** What a resolver carries about the request being served, if anything. */
interface Context

val noContext: Context = object : Context {}

/** How far contract test generation goes; NonGenerativeTests leaves example rows out. */
interface GenerationStrategies

object NonGenerativeTests : GenerationStrategies

object PositiveTestsFromExamples : GenerationStrategies

val defaultStrategies: GenerationStrategies = PositiveTestsFromExamples

data class Resolver(
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val mismatchMessages: MismatchMessages = DefaultMismatchMessages,
    val context: Context = noContext,
    val generation: GenerationStrategies = defaultStrategies,
    val cycleMarkers: List<String> = emptyList(),
) {
    /** The same named patterns as newPatterns, under the other name its callers use. */
    val patterns: Map<String, Pattern>
        get() = newPatterns

    fun copy(patterns: Map<String, Pattern>): Resolver = copy(newPatterns = patterns)

    fun getPattern(name: String): Pattern = newPatterns[name] ?: throw ContractException("Type $name does not exist")

    /** True when a type refers back to one being generated already. */
    fun isCycle(name: String): Boolean = name in cycleMarkers

    fun <T> withCyclePrevention(pattern: Pattern, fn: (Resolver) -> T): T {
        val name = pattern.typeAlias ?: return fn(this)
        if (isCycle(name)) throw ContractException("Type $name refers to itself")
        return fn(copy(cycleMarkers = cycleMarkers + name))
    }
}

interface MismatchMessages {
    fun mismatchMessage(expected: String, actual: String): String
    fun unexpectedKey(keyLabel: String, keyName: String): String
    fun expectedKeyWasMissing(keyLabel: String, keyName: String): String

    fun valueMismatchFailure(expected: String, actual: Value?, mismatchMessages: MismatchMessages = this): Result.Failure =
        mismatchResult(expected, valueError(actual) ?: "null", mismatchMessages)
}

object DefaultMismatchMessages : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String): String = "Expected $expected, actual was $actual"
    override fun unexpectedKey(keyLabel: String, keyName: String): String = "${keyLabel.replaceFirstChar(Char::uppercase)} named $keyName was unexpected"
    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String = "Expected ${keyLabel.lowercase()} named $keyName was missing"
}

fun mismatchResult(expected: String, actual: String, mismatchMessages: MismatchMessages = DefaultMismatchMessages): Result.Failure =
    Result.Failure(mismatchMessages.mismatchMessage(expected, actual))

/** Describes a value in a mismatch message: its type and its text. */
fun valueError(value: Value?): String? = value?.let { "${it.displayableType()} ${it.displayableValue()}" }
