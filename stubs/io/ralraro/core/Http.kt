// Stand-in for the outside library's HTTP requests, responses and their patterns.
package io.ralraro.core

import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class HttpRequest(
    val method: String? = null,
    val path: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NullValue,
) {
    fun toLogString(): String = logString("$method $path", headers, body)
}

data class HttpResponse(
    val status: Int = 200,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = StringValue(""),
    val externalisedResponseCommand: String = "",
) {
    constructor(status: Int, body: Value) : this(status, emptyMap(), body)

    fun toLogString(): String = logString("$status", headers, body)
}

private fun logString(firstLine: String, headers: Map<String, String>, body: Value): String =
    (listOf(firstLine) + headers.map { (name, value) -> "$name: $value" } + listOf("", body.displayableValue()))
        .joinToString(System.lineSeparator())

/** Header patterns by name; a name ending in "?" is optional. */
data class HttpHeadersPattern(
    val pattern: Map<String, Pattern> = emptyMap(),
    val ancestorHeaders: Map<String, Pattern>? = null,
) {
    fun matches(headers: Map<String, String>, resolver: Resolver): Result = Result.fromResults(pattern.map { (key, valuePattern) ->
        val name = key.removeSuffix("?")
        val actual = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
        when {
            actual != null -> valuePattern.matches(StringValue(actual), resolver).breadCrumb(name)
            key.endsWith("?") -> Result.Success()
            else -> Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("header", name), breadCrumb = name)
        }
    }).breadCrumb("HEADERS")

    fun generate(resolver: Resolver): Map<String, String> =
        pattern.filterKeys { !it.endsWith("?") }.mapValues { it.value.generate(resolver).toStringLiteral() }

    fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<HttpHeadersPattern>> =
        if (pattern.isEmpty()) emptySequence() else sequenceOf(HasValue(this))
}

data class HttpPathPattern(val path: String) {
    fun matches(path: String?): Boolean = path?.trimEnd('/') == this.path.trimEnd('/')
}

fun buildHttpPathPattern(path: String): HttpPathPattern = HttpPathPattern(path)

data class HttpRequestPattern(
    val method: String? = null,
    val httpPathPattern: HttpPathPattern? = null,
    val body: Pattern,
    val headersPattern: HttpHeadersPattern = HttpHeadersPattern(),
) {
    fun matches(request: HttpRequest, resolver: Resolver): Result {
        if (method != null && !method.equals(request.method, ignoreCase = true))
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("method $method", "${request.method}"), breadCrumb = "REQUEST.METHOD")
        if (httpPathPattern != null && !httpPathPattern.matches(request.path))
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("path ${httpPathPattern.path}", "${request.path}"), breadCrumb = "REQUEST.PATH")
        return Result.fromResults(listOf(
            headersPattern.matches(request.headers, resolver).breadCrumb("REQUEST"),
            body.matches(request.body, resolver).breadCrumb("REQUEST.BODY"),
        ))
    }

    fun generate(resolver: Resolver): HttpRequest =
        HttpRequest(method, httpPathPattern?.path, headersPattern.generate(resolver), body.generate(resolver))

    /** A pattern that accepts the given request's body, as its value's own exact pattern says. */
    fun generate(request: HttpRequest, resolver: Resolver): HttpRequestPattern = copy(body = request.body.exactMatchElseType())
}

data class HttpResponsePattern(
    val status: Int = 200,
    val body: Pattern,
    val headersPattern: HttpHeadersPattern = HttpHeadersPattern(),
) {
    fun matches(response: HttpResponse, resolver: Resolver): Result {
        if (response.status != status)
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("status $status", "${response.status}"), breadCrumb = "RESPONSE.STATUS")
        return Result.fromResults(listOf(
            headersPattern.matches(response.headers, resolver).breadCrumb("RESPONSE"),
            body.matches(response.body, resolver).breadCrumb("RESPONSE.BODY"),
        ))
    }

    fun generateResponse(resolver: Resolver): HttpResponse =
        HttpResponse(status, headersPattern.generate(resolver) + ("Content-Type" to "application/json"), body.generate(resolver))
}
