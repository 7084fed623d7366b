// Stand-in for the outside library's HTTP stub server, built on the JDK's com.sun.net.httpserver:
// request interceptors, then registered handlers in order, then matching examples, else a response
// generated from the matching scenario; then response interceptors.
package io.ralraro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ralraro.core.Context
import io.ralraro.core.FailureReason
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.reporter.model.TestResult
import io.ralraro.test.LegacyHttpClient
import io.ralraro.test.TestResultRecord
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** The request being served, for patterns that generate or match with it in mind. */
data class RequestContext(val httpRequest: HttpRequest) : Context

data class HttpStubResponse(val response: HttpResponse, val delayInMilliseconds: Long? = null)

interface RequestHandler {
    val name: String
    fun handleRequest(httpRequest: HttpRequest): HttpStubResponse?
}

interface RequestInterceptor {
    fun interceptRequest(httpRequest: HttpRequest): HttpRequest
}

interface ResponseInterceptor {
    fun interceptResponse(httpRequest: HttpRequest, httpResponse: HttpResponse): HttpResponse
}

/** An example the stub answers with when a request matches its request pattern. */
data class HttpStubData(
    val requestType: HttpRequestPattern,
    val response: HttpResponse,
    val resolver: Resolver,
    val delayInMilliseconds: Long? = null,
    val originalResponsePattern: HttpResponsePattern? = null,
    val contractPath: String = "",
    val feature: Feature? = null,
    val scenario: Scenario? = null,
    val originalRequest: HttpRequest? = null,
)

/** The config file the stub was started from, if any. */
data class RalraroConfigSource(val path: String?) {
    companion object {
        fun fromPath(path: String?): RalraroConfigSource = RalraroConfigSource(path)
    }
}

class HttpStub(
    val features: List<Feature>,
    private val httpStubs: List<HttpStubData> = emptyList(),
    val host: String = "localhost",
    val port: Int = 9000,
    private val log: (String) -> Unit = {},
    val ralraroConfigSource: RalraroConfigSource = RalraroConfigSource(null),
) : Closeable {
    private val handlers = CopyOnWriteArrayList<RequestHandler>()
    private val requestInterceptors = CopyOnWriteArrayList<RequestInterceptor>()
    private val responseInterceptors = CopyOnWriteArrayList<ResponseInterceptor>()
    private val usage = CopyOnWriteArrayList<TestResultRecord>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(host, port), 0).apply {
        executor = Executors.newFixedThreadPool(8)
        createContext("/") { exchange -> serve(exchange) }
        start()
    }

    val client = LegacyHttpClient("http://${host.replace("0.0.0.0", "localhost")}:${server.address.port}")

    fun registerHandler(handler: RequestHandler) {
        handlers.add(handler)
    }

    fun registerRequestInterceptor(interceptor: RequestInterceptor) {
        requestInterceptors.add(interceptor)
    }

    fun registerResponseInterceptor(interceptor: ResponseInterceptor) {
        responseInterceptors.add(interceptor)
    }

    fun ctrfTestResultRecords(): List<TestResultRecord> = usage.toList()

    fun serveStubResponse(httpRequest: HttpRequest, baseURL: String, defaultBaseURL: String, urlPath: String): HttpStubResponse {
        val request = requestInterceptors.fold(httpRequest) { current, interceptor -> interceptor.interceptRequest(current) }
        val (stubResponse, scenario) = handlers.firstNotNullOfOrNull { it.handleRequest(request) }?.let { it to null }
            ?: fromExamples(request)
            ?: fromScenarios(request)
        val response = responseInterceptors.fold(stubResponse.response) { current, interceptor -> interceptor.interceptResponse(request, current) }
        usage.add(TestResultRecord(
            testName = "${request.method} ${request.path} -> ${response.status}",
            scenarioResult = if (response.status < 400) Result.Success() else Result.Failure(response.body.toStringLiteral()),
            duration = 0,
            specification = scenario?.sourceProvider ?: features.firstOrNull()?.path,
            result = if (response.status < 400) TestResult.Success else TestResult.Failed,
            request = request,
            response = response,
            responseStatus = response.status,
            testType = "StubUsage",
        ))
        return stubResponse.copy(response = response)
    }

    private fun fromExamples(request: HttpRequest): Pair<HttpStubResponse, Scenario?>? =
        httpStubs.firstOrNull { it.requestType.matches(request, it.resolver).isSuccess() }?.let {
            HttpStubResponse(it.response, it.delayInMilliseconds) to it.scenario
        }

    private fun fromScenarios(request: HttpRequest): Pair<HttpStubResponse, Scenario?> {
        val results = features.flatMap { feature -> feature.scenarios.map { it to it.matches(request, emptyMap()) } }
        val scenario = results.firstOrNull { it.second.isSuccess() }?.first
            ?: return HttpStubResponse(HttpResponse(400, StringValue(noMatchReport(results.map { it.second })))) to null
        return HttpStubResponse(scenario.generateHttpResponse(request)) to scenario
    }

    private fun noMatchReport(results: List<Result>): String {
        val relevant = results.filterIsInstance<Result.Failure>().filter { it.failureReason != FailureReason.IdentifierMismatch }
        return if (relevant.isEmpty()) "No matching operation found in the specification for this request"
        else relevant.joinToString(System.lineSeparator() + System.lineSeparator()) { it.reportString() }
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val bodyText = exchange.requestBody.readBytes().decodeToString()
            val request = HttpRequest(
                method = exchange.requestMethod,
                path = exchange.requestURI.path,
                headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") },
                body = if (bodyText.isBlank()) NullValue else parsedValue(bodyText),
            )
            log(request.toLogString())
            val stubResponse = try {
                serveStubResponse(request, "http://$host:$port", "http://$host:$port", request.path ?: "/")
            } catch (e: Throwable) {
                HttpStubResponse(HttpResponse(400, StringValue(exceptionCauseMessage(e))))
            }
            stubResponse.delayInMilliseconds?.let { Thread.sleep(it) }
            val response = stubResponse.response
            log(response.toLogString())
            val body = response.body
            val bytes = (if (body is StringValue) body.string else body.displayableValue()).toByteArray()
            val isJson = body is JSONObjectValue || body is JSONArrayValue
            response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            if (!response.headers.keys.any { it.equals("Content-Type", ignoreCase = true) })
                exchange.responseHeaders.add("Content-Type", if (isJson) "application/json" else "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }
}
