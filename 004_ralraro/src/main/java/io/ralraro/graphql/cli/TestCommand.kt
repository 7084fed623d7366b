/*
 * Runs the GraphQLContractTest class through the JUnit Platform launcher against a GraphQL server
 * at the given host and port. The host and port are passed as the JVM system properties "host" and
 * "port" before the launcher is created. A single TestResultListener collects events during
 * execution. reportResults gives the outcome both after a normal run and after an exception.
 */
package io.ralraro.graphql.cli

import io.ralraro.core.log.logger
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.util.concurrent.Callable

@Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Run contract test for graphQL server"]
)
class TestCommand : Callable<Unit> {

    @Option(
        names = ["--host"],
        description = ["Host for the graphQL server"],
        defaultValue = "0.0.0.0"
    )
    lateinit var host: String

    @Option(
        names = ["--port"],
        description = ["Port for the graphQL server"],
        defaultValue = "9000"
    )
    var port: Int = 0

    private val listener = TestResultListener()

    fun runContractTests() {
        try {
            System.setProperty("host", host)
            System.setProperty("port", port.toString())

            val launcher = LauncherFactory.create()
            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(selectClass(GraphQLContractTest::class.java))
                .build()

            launcher.discover(request)
            // The listener is registered before execute so that it receives every event from the
            // run.
            launcher.registerTestExecutionListeners(listener)

            launcher.execute(request)
            listener.reportResults()
        }catch (e: Exception){
            // Results gathered before a failure are still reported, after the exception.
            logger.log(e, "Could not run the contract tests")
            listener.reportResults()
        }
    }

    override fun call() {
        runContractTests()
    }
}
