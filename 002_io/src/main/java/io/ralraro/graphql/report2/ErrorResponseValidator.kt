/*
 * When the body is a JSON object and the scenario is negative, the response passes only if an
 * errors child is found; any other body or scenario returns null.
 */
package io.ralraro.graphql.report2

import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.test.ResponseValidator

class ErrorResponseValidator : ResponseValidator {
    override fun validate(scenario: Scenario, httpResponse: HttpResponse): Result? {
        val body = httpResponse.body
        if (body !is JSONObjectValue) return null

        val errors = body.findFirstChildByName("errors")
        return if (scenario.isNegative()) {
            if (errors != null) {
                Result.Success()
            } else {
                Result.Failure("Expected errors in the response but didn't get any.")
            }
        } else {
            null
        }
    }
}
