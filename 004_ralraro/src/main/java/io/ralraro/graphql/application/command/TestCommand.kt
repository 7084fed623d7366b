/*
 * Runs the RalraroGraphQLContractTestImpl contract tests through the JUnit Platform launcher
 * against a GraphQL server given by host and port. The options are first published as system
 * properties, then the test class is discovered, the testListener is registered and the tests are
 * executed; the listener's exitProcess ends the command on both success and failure.
 */
package io.ralraro.graphql.application.command

import io.ralraro.core.log.logger
import java.util.concurrent.Callable
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine

@CommandLine.Command(name = "test",
    mixinStandardHelpOptions = true,
    description = ["Run contract test for graphQL server"])
class TestCommand : Callable<Unit> {

    @CommandLine.Option(names = ["--host"], description = ["Host for the graphQL server"], defaultValue = "0.0.0.0")
    lateinit var host: String

    @CommandLine.Option(names = ["--port"], description = ["Port for the graphQL server"], defaultValue = "9000")
    var port = 0

    private val testListener = RalraroGraphQLTestExecutionListener()


    override fun call() {
        try {
            // Published as JVM system properties so test code in this process can read them with
            // System.getProperty.
            System.setProperty("host", host)
            System.setProperty("port", port.toString())
            val launcher = LauncherFactory.create()

            // Discover tests
            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(RalraroGraphQLContractTestImpl::class.java))
                .build()

            launcher.discover(request)

            // Registered before execute so the listener receives every event of the run.
            launcher.registerTestExecutionListeners(testListener)

            // Run the tests
            launcher.execute(request)

            testListener.exitProcess()
        } catch(e: Exception) {
            logger.log(e, "Could not run the contract tests")
            testListener.exitProcess()
        }
    }

}
