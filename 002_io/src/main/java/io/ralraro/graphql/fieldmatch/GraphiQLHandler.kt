/*
 * Serves the GraphiQL page and its static files from the classpath folder /graphiql for GET
 * requests under /_ralraro/graphiql. The index HTML has every "{{baseUrl}}" replaced with the
 * stub's URL before it is sent. Other files under the prefix are returned as text with a content
 * type chosen by extension. Requests this handler does not serve get null, so another handler can
 * take them.
 */
package io.ralraro.graphql.fieldmatch

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.StringValue
import io.ralraro.graphql.stub.GraphQLStub
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler

class GraphiQLHandler(url: String) : RequestHandler {
    private val baseUrl = url.replace("0.0.0.0", "localhost")

    /**
     * Both forms count as the index, and this check runs before the prefix check, so
     * "/_ralraro/graphiql/" gets the page rather than a lookup with an empty resource path.
     */
    private val graphiqlPaths = listOf("/_ralraro/graphiql", "/_ralraro/graphiql/")

    override val name: String
        get() = "GraphiQL Index Page"

    override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
        // Any method other than GET is left to other handlers.
        if (httpRequest.method != "GET") return null

        return if (isGraphiQLIndexRequest(httpRequest)) {
            val resource = GraphQLStub::class.java.getResourceAsStream("/graphiql/index.html")
            if (resource != null) {
                val htmlContent = resource.bufferedReader().use { it.readText() }
                val body = htmlContent.replace("{{baseUrl}}", baseUrl)

                HttpStubResponse(HttpResponse(
                    status = 200,
                    headers = mapOf("Content-Type" to "text/html; charset=utf-8"),
                    body = StringValue(body)
                ))
            } else {
                // A missing index file gives 404 instead of null, so the request is not passed on.
                HttpStubResponse(HttpResponse(404, StringValue("Could not load GraphiQL page")))
            }
        } else if (httpRequest.path?.startsWith("/_ralraro/graphiql/") == true) {
            // Everything after the prefix becomes a classpath path under /graphiql, e.g.
            // "/_ralraro/graphiql/app.js" loads "/graphiql/app.js". A path with a ".." segment
            // would leave /graphiql, so it is not looked up and gets the 404 below.
            val resourcePath = (httpRequest.path ?: "").replace("/_ralraro/graphiql/", "")
            val resource = if (".." in resourcePath.split("/")) null else GraphQLStub::class.java.getResourceAsStream("/graphiql/$resourcePath")

            if (resource != null) {
                val content = resource.bufferedReader().use { it.readText() }
                // Only .js and .css get their own content types; any other file is served as
                // text/plain.
                val contentType = when {
                    resourcePath.endsWith(".js") -> "application/javascript"
                    resourcePath.endsWith(".css") -> "text/css"
                    else -> "text/plain"
                }
                HttpStubResponse(HttpResponse(
                    status = 200,
                    headers = mapOf("Content-Type" to "$contentType; charset=utf-8"),
                    body = StringValue(content)
                ))
            } else {
                HttpStubResponse(HttpResponse(404, StringValue("Resource not found: $resourcePath")))
            }
        } else if (httpRequest.path?.endsWith(".png") == true) {
            HttpStubResponse(HttpResponse(404, StringValue("Not found")))
        } else {
            null
        }
    }

    /**
     * Only an exact path match counts as the index.
     */
    private fun isGraphiQLIndexRequest(httpRequest: HttpRequest) =
        httpRequest.path in graphiqlPaths
}
