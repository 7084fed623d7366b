// Stand-in for the outside library's example ("expectation") format: the JSON that
// GraphQLExample.toJSON writes, with "http-request", "http-response" and "delay-in-milliseconds".
package io.ralraro.mock

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Results
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class ScenarioStub(
    val request: HttpRequest = HttpRequest(),
    val response: HttpResponse = HttpResponse(0, emptyMap()),
    val delayInMilliseconds: Long? = null,
    val name: String? = null,
)

class NoMatchingScenario(val results: Results) : Exception(results.report())

private fun JSONObjectValue.headers(): Map<String, String> =
    (jsonObject["headers"] as? JSONObjectValue)?.jsonObject?.mapValues { it.value.toStringLiteral() } ?: emptyMap()

fun mockFromJSON(mockSpec: Map<String, Value>): ScenarioStub {
    val request = mockSpec["http-request"] as? JSONObjectValue ?: throw ContractException("Example has no http-request")
    val response = mockSpec["http-response"] as? JSONObjectValue ?: throw ContractException("Example has no http-response")
    return ScenarioStub(
        request = HttpRequest(
            method = request.jsonObject["method"]?.toStringLiteral(),
            path = request.jsonObject["path"]?.toStringLiteral(),
            headers = request.headers(),
            body = request.jsonObject["body"] ?: NullValue,
        ),
        response = HttpResponse(
            status = (response.jsonObject["status"] as? NumberValue)?.number?.toInt() ?: throw ContractException("Example response has no status"),
            headers = response.headers(),
            body = response.jsonObject["body"] ?: StringValue(""),
        ),
        delayInMilliseconds = (mockSpec["delay-in-milliseconds"] as? NumberValue)?.number?.toLong(),
        name = mockSpec["name"]?.toStringLiteral(),
    )
}
