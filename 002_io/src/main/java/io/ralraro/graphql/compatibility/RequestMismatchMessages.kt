/*
 * Phrases compatibility failures for the request direction, where the newer scenario is expected
 * and the older request is actual. A literal "null" actual is reported as a nullable form of the
 * expected type.
 */
package io.ralraro.graphql.compatibility

import io.ralraro.core.MismatchMessages
import io.ralraro.core.Result
import io.ralraro.core.mismatchResult
import io.ralraro.core.valueError
import io.ralraro.core.value.Value

class RequestMismatchMessages : MismatchMessages {
    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String {
        return "${keyLabel.replaceFirstChar(Char::uppercase)} $keyName is mandatory in the newer request but not in the old request"
    }

    override fun mismatchMessage(expected: String, actual: String): String {
        val thisText = "This is $expected in the newer request"
        // Example: ("number", "null") gives "This is number in the newer request but nullable
        // number in the older request".
        val andText = "but ${if (actual == "null") "nullable $expected" else actual} in the older request"
        return "$thisText $andText"
    }

    override fun unexpectedKey(keyLabel: String, keyName: String): String {
        return "${keyLabel.replaceFirstChar(Char::uppercase)} $keyName not expected in newer request"
    }

    override fun valueMismatchFailure(
        expected: String,
        actual: Value?,
        mismatchMessages: MismatchMessages
    ): Result.Failure {
        val actualType = actual?.displayableType() ?: "null"

        // Matching types mean the value itself differs, so valueError's text replaces the type
        // name, falling back to "null".
        return when {
            expected == actualType ->
                mismatchResult(expected, valueError(actual) ?: "null", mismatchMessages)
            else ->
                mismatchResult(expected, actualType, mismatchMessages)
        }
    }
}
