/*
 * Judges whether a response is acceptable for a negative scenario, using rules chosen from the
 * scenario's request pattern. With no request body and no content type, any 4xx passes. With no
 * request body but a content type, only 400 passes. Otherwise a JSON object body must contain an
 * 'errors' child.
 */
package io.ralraro.graphql.negative

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.test.ResponseValidator

class NegativeResponseValidator: ResponseValidator {
    /**
     * A null return gives no verdict, both for non-negative scenarios and for bodies that are not
     * JSON objects.
     */
    override fun validate(scenario: Scenario, httpResponse: HttpResponse): Result? {
        if (!scenario.isNegative)
            return null

        // No body and no content type: any client error is acceptable
        if(hasNoBodyPattern(scenario) && hasNoContentType(scenario)) {
            return if(httpResponse.status in 400..499)
                Result.Success()
            else
                Result.Failure("Expected 4xx status code but got ${httpResponse.status}")
        }

        // No body but a content type: only a bad request is acceptable
        if(hasNoBodyPattern(scenario) && !hasNoContentType(scenario)) {
            return if(httpResponse.status == 400)
                Result.Success()
            else
                Result.Failure("Expected 400 status code but got ${httpResponse.status}")
        }

        // Only a JSON object body is inspected; the status code is not checked on this path.
        return when(val body = httpResponse.body) {
            is JSONObjectValue ->
                body.findFirstChildByName("errors")?.let { Result.Success() } ?: Result.Failure("Expected 'errors' in the response but didn't get any.")
            else -> null
        }
    }

    /**
     * True when the request pattern's headers declare no content type.
     */
    private fun hasNoContentType(scenario: Scenario) =
        scenario.httpRequestPattern.headersPattern.contentType == null

    private fun hasNoBodyPattern(scenario: Scenario) =
        scenario.httpRequestPattern.body is NoBodyPattern
}
