/*
 * Runs the GraphQL contract tests through the JUnit Platform launcher. The command's options are
 * packed into GraphQLTestSettings and stored in GraphQLContractTests' thread-local before the
 * launcher discovers and executes RalraroGraphQLContractTestRunner, and the registered
 * ContractTestListener supplies the exit code.
 */
package io.ralraro.graphql.cli

import io.ralraro.core.log.logger
import io.ralraro.graphql.filetypes.isGraphqlFile
import io.ralraro.graphql.negative.GraphQLContractTests
import io.ralraro.graphql.negative.GraphQLTestSettings
import io.ralraro.license.core.cli.Category
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.Launcher
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File
import java.util.concurrent.Callable

@Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Run contract test for graphQL server"]
)
@Category("GraphQL")
@Suppress("unused")
class TestCommand : Callable<Int> {
    /**
     * With no paths the settings get a null filter, while given paths are narrowed to GraphQL
     * files, so passing only non-GraphQL paths gives an empty list rather than null.
     */
    @Parameters(description = ["Contract file paths"], arity = "0..*")
    private var contractPaths: List<String> = ArrayList()

    @Option(names = ["--host"], required = false, description = ["Host for the graphQL server"], defaultValue = "0.0.0.0")
    var host: String = "0.0.0.0"

    /**
     * When the option is omitted, picocli applies the defaultValue of 9000, replacing the field's
     * initial 0.
     */
    @Option(names = ["--port"], required = false, description = ["Port for the graphQL server"], defaultValue = "9000")
    var port: Int = 0

    /**
     * There is one listener per command instance, and it is registered before execution so it
     * receives the test events its exit code comes from.
     */
    private val listener = ContractTestListener()

    private fun isContractFile(file: File): Boolean = isGraphqlFile(file)

    override fun call(): Int {
        return run()
    }

    fun run(): Int {
        val testRunnerExitCode: Int = try {
            // Set the host, port and contract file filter in ThreadLocal
            val settings = GraphQLTestSettings(
                port = port,
                host = host,
                filterPaths = if (contractPaths.isEmpty()) null else contractPaths.filter { isContractFile(File(it)) }
            )

            // The settings are stored on the calling thread before the launcher is created, so
            // they are set before any discovery or execution starts.
            GraphQLContractTests.threadLocalSettings.set(settings)

            // Initialize the launcher using LauncherFactory.create()
            val launcher: Launcher = LauncherFactory.create()

            // Select the contract test runner class
            val selector = DiscoverySelectors.selectClass(RalraroGraphQLContractTestRunner::class.java)
            val request = LauncherDiscoveryRequestBuilder.request().selectors(selector).build()
            launcher.discover(request)

            // Register a TestExecutionListener
            launcher.registerTestExecutionListeners(listener)

            // Execute the tests
            launcher.execute(request)
            // The try block's value is the listener's exit code; any throwable from setup,
            // discovery or execution is logged and turned into exit code 1 instead.
            listener.exitCode()
        } catch (throwable: Throwable) {
            logger.log(throwable, "Error during test execution")
            1
        } finally {
            listener.exitCode()
        }
        return testRunnerExitCode
    }
}
