/*
 * Checks responses only for negative scenarios with a JSON object body. It returns success if a
 * child named errors is found and failure otherwise. Every other case returns null.
 */
package io.ralraro.graphql.test

import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.test.ResponseValidator

class GraphQLContractTestResponseValidator : ResponseValidator {
    override fun validate(scenario: Scenario, response: HttpResponse): Result? {
        when (val body = response.body) {
            is JSONObjectValue -> {
                val responseBodyErrorDataAttribute = body.findFirstChildByName("errors")
                // Positive scenarios fall through to null even when errors are present.
                if (scenario.isNegative) {
                    return if (responseBodyErrorDataAttribute != null) {
                        Result.Success()
                    } else {
                        Result.Failure("Expected errors in the response but didn't get any.")
                    }
                }
            }
        }

        return null
    }
}
