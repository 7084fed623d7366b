/*
 * Checks that negative scenarios get GraphQL errors back: for them, a JSON object body passes only
 * if it has a child named errors. Non-object bodies and non-negative scenarios return null.
 */
package io.ralraro.graphql.test

import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.test.ResponseValidator

class ErrorResponseValidator : ResponseValidator {
    override fun validate(scenario: Scenario, response: HttpResponse): Result? {
        val jsonResponseBody = response.body as? JSONObjectValue ?: return null
        val errorNode = jsonResponseBody.findFirstChildByName("errors")

        if (!scenario.isNegative) return null

        return if (errorNode != null) {
            Result.Success()
        } else {
            Result.Failure("Expected errors in the response but didn't get any.")
        }
    }
}
