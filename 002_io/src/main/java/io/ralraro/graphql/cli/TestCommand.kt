/*
 * Runs GraphQLContractTests through the JUnit Platform launcher and prints the collected results.
 * Host, port and optional contract paths reach the tests as the system properties host, port and
 * contractPaths, which are set before the launcher starts. TestResultListener gathers events
 * during execution, and report prints them afterwards, also when launching fails.
 */
package io.ralraro.graphql.cli

import io.ralraro.core.log.logger
import io.ralraro.license.core.cli.Category
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Run contract test for graphQL server"])
@Category("GraphQL")
class TestCommand : Callable<Unit> {

    @CommandLine.Parameters(description = ["Contract file paths"], arity = "0..*")
    private var contractPaths: List<String> = mutableListOf()

    @CommandLine.Option(names = ["--host"], description = ["Host for the graphQL server"], defaultValue = "0.0.0.0")
    lateinit var host: String

    @CommandLine.Option(names = ["--port"], description = ["Port for the graphQL server"], defaultValue = "9000")
    var port = 0

    /**
     * The listener is created together with the command, so report in the catch block can still
     * show the events gathered before the failure.
     */
    private val resultListener = TestResultListener()

    override fun call() = try {
        System.setProperty("host", host)
        System.setProperty("port", port.toString())

        // Without positional paths the contractPaths property is left untouched. Example:
        // a.graphqls b.graphqls becomes a.graphqls,b.graphqls.
        if(contractPaths.isNotEmpty()) {
            System.setProperty("contractPaths", contractPaths.joinToString(separator = ","))
        }

        val launcher = LauncherFactory.create()
        val discoveryRequest =
            LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(GraphQLContractTests::class.java))
                .build()

        launcher.discover(discoveryRequest)
        // Registered before execute so that the listener receives the events of this run.
        launcher.registerTestExecutionListeners(resultListener)
        launcher.execute(discoveryRequest)

        resultListener.report()
    } catch (e: Exception) {
        // The report is printed even when launching fails, after the reason, showing whatever
        // results were collected.
        logger.log(e, "Could not run the contract tests")
        resultListener.report()
    }
}
