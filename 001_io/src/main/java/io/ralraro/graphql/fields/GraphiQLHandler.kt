/*
 * Serves the GraphiQL page and its script and style assets from the classpath for GET requests to
 * the stub. Checks run in a fixed order: the exact index paths, then anything under the asset
 * prefix, then paths ending in .png, which always get a 404. Any other request, and any request
 * that is not a GET, returns null so it is left to other handlers. The index HTML has its
 * {{baseUrl}} placeholder filled with the base URL given to the constructor.
 */
package io.ralraro.graphql.fields

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.StringValue
import io.ralraro.graphql.stub.GraphQLStub
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler

class GraphiQLHandler(baseUrl: String) : RequestHandler {

    /**
     * The URL put into the page names localhost wherever the given address used 0.0.0.0.
     */
    private val baseUrl = baseUrl.replace("0.0.0.0", "localhost")
    /**
     * Both forms, with and without a trailing slash, count as the index page; the comparison is
     * exact, so no other path matches.
     */
    private val indexPaths = listOf("/_ralraro/graphiql", "/_ralraro/graphiql/")

    override val name: String
        get() = "GraphiQL Index Page"

    override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
        if (httpRequest.method != "GET")
            return null

        // The index check runs before the prefix check, because "/_ralraro/graphiql/" would also
        // match the asset branch.
        if (isIndexPath(httpRequest)) {
            val resourceStream = GraphQLStub::class.java.getResourceAsStream("/graphiql/index.html")
            if (resourceStream != null) {
                val htmlContent = resourceStream.bufferedReader().use { it.readText() }
                val processedHtml = htmlContent.replace("{{baseUrl}}", baseUrl)
                return HttpStubResponse(
                    HttpResponse(
                        status = 200,
                        headers = mapOf("Content-Type" to "text/html; charset=utf-8"),
                        body = StringValue(processedHtml)
                    )
                )
            }
            else {
                // A missing index.html still answers with a 404 instead of null, so the request
                // does not reach other handlers.
                return HttpStubResponse(HttpResponse(404, StringValue("Could not load GraphiQL page")))
            }
        }

        if (httpRequest.path.orEmpty().startsWith("/_ralraro/graphiql/")) {
            // The request path after the prefix is used as a classpath resource name under
            // /graphiql/; a name with a ".." segment would leave that folder, so it is not looked up.
            val resourceName = httpRequest.path.orEmpty().replace("/_ralraro/graphiql/", "")
            val resourceStream = if (".." in resourceName.split("/")) null else GraphQLStub::class.java.getResourceAsStream("/graphiql/$resourceName")

            if (resourceStream != null) {
                val content = resourceStream.bufferedReader().use { it.readText() }

                // The type is chosen from the extension alone: .js and .css get their own types,
                // and every other asset is sent as text/plain.
                val mimeType = when {
                    resourceName.endsWith(".js") -> "application/javascript"
                    resourceName.endsWith(".css") -> "text/css"
                    else -> "text/plain"
                }

                return HttpStubResponse(
                    HttpResponse(
                        status = 200,
                        headers = mapOf("Content-Type" to "$mimeType; charset=utf-8"),
                        body = StringValue(content)
                    )
                )
            }
            else {
                return HttpStubResponse(HttpResponse(404, StringValue("Resource not found: $resourceName")))
            }
        }

        if (httpRequest.path.orEmpty().endsWith(".png")) {
            return HttpStubResponse(HttpResponse(404, StringValue("Not found")))
        }

        return null
    }

    private fun isIndexPath(httpRequest: HttpRequest): Boolean {
        return indexPaths.contains(httpRequest.path)
    }
}
