/*
 * Phrases failures for the response direction, where the older scenario is expected and the newer
 * response is actual, so its wording runs opposite to the request messages.
 */
package io.ralraro.graphql.compatibility

import io.ralraro.core.MismatchMessages
import io.ralraro.core.Result
import io.ralraro.core.mismatchResult
import io.ralraro.core.valueError
import io.ralraro.core.value.Value

class ResponseMismatchMessages: MismatchMessages {
    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String {
        return "Expected $keyLabel $keyName was missing in the newer response"
    }

    override fun mismatchMessage(expected: String, actual: String): String {
        // Only the first sentence uses the renamed text: ("JSON object", "null") gives "This is
        // GraphQL object in the older response but nullable JSON object in the newer response".
        val address = if(expected == "JSON object") "GraphQL object" else expected
        val thisValueWas = "This is $address in the older response"
        val thisValueIs = "but ${if (actual == "null") "nullable $expected" else actual} in the newer response"
        return "$thisValueWas $thisValueIs"
    }

    override fun unexpectedKey(keyLabel: String, keyName: String): String {
        return "Did not expect to see $keyLabel $keyName in the newer response"
    }

    override fun valueMismatchFailure(
        expected: String,
        actual: Value?,
        mismatchMessages: MismatchMessages
    ): Result.Failure {
        val actualType = actual?.displayableType() ?: "null"

        // With equal type names the difference is in the value, so valueError's description is
        // reported, or "null" when it has none.
        return when {
            expected == actualType ->
                mismatchResult(expected, valueError(actual) ?: "null", mismatchMessages)
            else ->
                mismatchResult(expected, actualType, mismatchMessages)
        }
    }
}
