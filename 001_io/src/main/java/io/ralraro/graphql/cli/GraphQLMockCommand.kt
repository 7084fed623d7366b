/*
 * Runs a command-line GraphQL mock server. call gathers contract paths, either from the arguments
 * or from the spec file located through ConfigPathHolder (keeping only GraphQL files), then starts
 * a GraphQLStub and registers a shutdown hook. It then watches the contracts and example
 * directories and restarts the stub on change. The running stub lives in the stub field, which
 * startServer, restartServers, the shutdown hook, checkReadiness and close all share. Host and
 * port come from the first loadable mock configuration, else from the options, and checkReadiness
 * waits for stub to be set before probing its binds.
 */
package io.ralraro.graphql.cli

import application.findRandomFreePort
import application.portIsInUse
import io.ralraro.core.RalraroConfig
import io.ralraro.core.getConfigFileName
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.LogTail
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.graphql.config.ConfigLoader
import io.ralraro.graphql.config.ConfigPathHolder
import io.ralraro.graphql.config.MockConfig
import io.ralraro.graphql.internal.isGraphqlFile
import io.ralraro.graphql.stub.GraphQLStub
import io.ralraro.license.core.cli.Category
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.waitForNotNull
import io.ralraro.stub.waitUntilConnectable
import java.io.File
import java.util.concurrent.TimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import picocli.CommandLine

@CommandLine.Command(
    name = "mock",
    aliases = ["stub", "virtualize"],
    mixinStandardHelpOptions = true,
    description = ["Start a mock server using GraphQL specifications"],
)
@Category("GraphQL")
class GraphQLMockCommand : RalraroMockRunner {
    /**
     * When none are given, contracts come from the located spec file instead.
     */
    @CommandLine.Parameters(description = ["Contract file paths"], arity = "0..*")
    private var contractPaths = mutableListOf<String>()

    @CommandLine.Option(names = ["--host"], required = false, description = ["Host for the http stub"])
    var host: String? = null

    /**
     * picocli fills in 9000 when --port is absent, so findAvailablePort normally sees a non-null
     * value.
     */
    @CommandLine.Option(names = ["--port"], required = false, description = ["Port for the http stub"], defaultValue = "9000")
    var port: Int? = null

    @CommandLine.Option(
        names = ["--data", "--examples"],
        required = false,
        description = ["Directory in which examples may be found"],
    )
    /**
     * These directories are appended after the example directories declared on each contract.
     */
    var exampleDirs: MutableList<String> = mutableListOf()

    /**
     * Set only on the spec-file branch; checkReadiness passes it, possibly null, to
     * loadRalraroConfigIfAvailableElseDefault.
     */
    private var configFilePath: String? = null
    /**
     * Null before the first start, and between stop and restart in restartServers; checkReadiness
     * waits for it to be set.
     */
    private var stub: GraphQLStub? = null

    override fun call(): Int {
        try {
            val contracts =
                if (contractPaths.isEmpty()) {
                    logger.debug("No contractPaths specified. Using configuration file named ${getConfigFileName()}")
                    // The canonical path is recorded so checkReadiness can load the configuration
                    // from the same location.
                    configFilePath = File(ConfigPathHolder.SpecFileLocator.locate()).canonicalPath
                    contractFilePathsFrom(ConfigPathHolder.SpecFileLocator.locate(), ".ralraro") { it.stubContracts }
                        .filter { isGraphqlFile(it.path) }
                } else {
                    // Explicit paths skip the isGraphqlFile filter that the spec-file branch
                    // applies.
                    contractPaths.map { ContractPathData("", it) }
                }

            // Only reachable from the spec-file branch, since the else branch runs only when at
            // least one path was given.
            if (contracts.isEmpty()) {
                throw ContractException("Load Error -\nNo graphQL specification found at the following provided paths:\n${contracts.map { it.path }}")
            }

            val config = ConfigLoader.loadRalraroConfig()

            // A contract whose exampleDirPaths is null contributes no directories.
            val exampleDirPaths = contracts.flatMap { it.exampleDirPaths ?: emptyList() }
            val allExampleDirs = exampleDirPaths + exampleDirs

            startServer(contracts, allExampleDirs, config)
            // The hook is registered after the first start, so it closes whichever stub is current
            // at exit.
            registerShutdownHook()

            val allPaths = contracts.map { it.path } + allExampleDirs
            val stubServerWatcher = StubServerWatcher(allPaths)
            stubServerWatcher.watchForChanges {
                // restartServers omits config, so startServer reloads it through its default
                // parameter on every restart.
                restartServers(contracts, allExampleDirs)
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: Throwable) {
            consoleLog(e)
            return 1
        }

        return 0
    }

    private fun startServer(
        contracts: List<ContractPathData>,
        exampleDirList: List<String>,
        config: RalraroConfig = ConfigLoader.loadRalraroConfig(),
    ): GraphQLStub {
        // When this is null, the command's options decide host and port.
        val mockConfig = loadFirstConfig(contracts, config)
        val resolvedHost = resolveHost(mockConfig)
        val resolvedPort = resolvePort(mockConfig)

        consoleLog(StringLog("Starting the server on port $resolvedPort"))

        val createdStub = GraphQLStub.createGraphQLStub(contracts, exampleDirList, resolvedHost, resolvedPort, config)
        // The field is set before the URLs are logged, so checkReadiness can pick the stub up as
        // soon as it exists.
        stub = createdStub

        val protocol = "http"
        val displayHost = resolvedHost.replace("0.0.0.0", "localhost")

        logger.log(StringLog("GraphiQL is available on $protocol://$displayHost:$resolvedPort/_ralraro/graphiql"))
        logger.log(StringLog("Stub server is running on $protocol://$displayHost:$resolvedPort. Ctrl + C to stop."))

        logger.boundary()
        LogTail.storeSnapshot()
        return createdStub
    }

    private fun restartServers(
        contracts: List<ContractPathData>,
        exampleDirList: List<String>,
    ) {
        consoleLog(StringLog("Stopping servers..."))
        // Stop and start are in separate try blocks, so a failed close still attempts a restart; a
        // failed start leaves stub null.
        try {
            stub?.close()
            stub = null
            consoleLog(StringLog("Stopped."))
        } catch (e: Throwable) {
            consoleLog(e, "Error stopping server")
        }

        try {
            startServer(contracts, exampleDirList)
        } catch (e: Throwable) {
            consoleLog(e, "Error starting server")
        }
    }

    private fun registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(
            Thread {
                try {
                    consoleLog(StringLog("Shutting down stub servers"))

                    // If a restart failed, stub is null and nothing is closed.
                    stub?.close()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            },
        )
    }

    // The first contract whose mock configuration loads successfully wins.
    private fun loadFirstConfig(
        contracts: List<ContractPathData>,
        config: RalraroConfig,
    ): MockConfig? = contracts.firstNotNullOfOrNull { runCatching { MockConfig.loadMockConfig(config, it.path) }.getOrNull() }

    private fun resolveHost(mockConfig: MockConfig?): String {
        // A host from the mock config overrides --host; with neither, the server binds 0.0.0.0.
        mockConfig?.host?.let { return it }
        return host ?: "0.0.0.0"
    }

    private fun resolvePort(mockConfig: MockConfig?): Int {
        // A port from the mock config wins; otherwise the option port is checked by
        // findAvailablePort.
        mockConfig?.port?.let { return it }
        return findAvailablePort()
    }

    // Only the default port falls back to a random free port when it is already taken.
    private fun findAvailablePort(): Int {
        val specifiedPort = port ?: 9000
        return if (specifiedPort == 9000 && portIsInUse("0.0.0.0", specifiedPort)) {
            findRandomFreePort()
        } else {
            specifiedPort
        }
    }

    override suspend fun checkReadiness() {
        val localConfig = loadRalraroConfigIfAvailableElseDefault(this.configFilePath)
        val timeout = localConfig.stubStartTimeoutInMilliseconds.toDuration(DurationUnit.MILLISECONDS)
        // Waits up to the configured start timeout for stub to become non-null.
        val checkedResource = waitForNotNull(timeout, name = "GraphQL Mock") { stub }
        val readinessChecks =
            coroutineScope {
                // Every bind is probed concurrently with the same timeout, and each result pairs
                // the bind with its connectable flag.
                checkedResource.serverBinds.map { (host, port) ->
                    async { (host to port) to waitUntilConnectable(host, port, timeout) }
                }.awaitAll()
            }

        val failing = readinessChecks.filterNot { (_, isAccessible) -> isAccessible }
        if (failing.isNotEmpty()) {
            throw TimeoutException("GraphQL Mock failed readiness check: ${failing.map { (bind) -> "${bind.first}:${bind.second}" }.joinToString()}, waited for $timeout")
        }
    }

    override fun close() {
        // Closes the current stub if one exists; the field itself is not cleared.
        stub?.close()
    }
}
