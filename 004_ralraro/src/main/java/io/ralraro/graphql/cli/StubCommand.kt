/*
 * Runs a GraphQL stub server from the command line. start resolves specification paths, taken
 * either from contractPaths or from the config file's stub contracts, and keeps only .graphql and
 * .graphqls files. It then starts the stub, registers a shutdown hook and hands control to a
 * watcher over the specs and example directories. Each change restarts the stub: the current
 * GraphQLStub is closed and a new one is built with the same host, port and data directories. The
 * graphQLStub field holds the running instance, which startServer, restartServer and the shutdown
 * hook all share.
 */
package io.ralraro.graphql.cli

import io.ralraro.core.log.LogTail
import io.ralraro.core.log.NewLineLogMessage
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.graphql.config.ConfigFileHolder
import io.ralraro.graphql.stub.GraphQLStub
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Callable

@Command(
    name = "stub",
    aliases = ["virtualize"],
    mixinStandardHelpOptions = true,
    description = ["Start a stub server using GraphQL specifications"]
)
class StubCommand : Callable<Unit> {
    private var contractPaths: MutableList<String> = arrayListOf()

    private var configFileName: String? = null

    @Option(
        names = ["--host"],
        description = ["Host for the http stub"],
        defaultValue = "0.0.0.0"
    )
    lateinit var host: String

    @Option(
        names = ["--port"],
        description = ["Port for the http stub"],
        defaultValue = "9000"
    )
    /**
     * The default 9000 is the only value for which startServer checks for a busy port and picks
     * another.
     */
    var port: Int = 0

    @Option(
        names = ["--data", "--examples"],
        required = false,
        description = ["Directory in which expectations may be found"]
    )
    /**
     * These directories go both to the stub and to the watcher, so editing an example also
     * triggers a restart.
     */
    var dataDirs: MutableList<String> = arrayListOf()

    private var configFilePath: String? = null

    /**
     * Null before the first start, and after a successful close in restartServer until startServer
     * assigns the next stub.
     */
    private var graphQLStub: GraphQLStub? = null

    fun start() {
        if (this.configFileName != null) {
            // Sets the process-wide override before it is read below, so the config path and
            // contract lookup use this name.
            ConfigFileHolder.configFileOverride = configFileName as String
        }

        try {
            val paths: List<ContractPathData> = if (contractPaths.isEmpty()) {
                logger.debug("No contractPaths specified. Using configuration file named $configFileName")
                configFilePath = File(ConfigFileHolder.configFileOverride).canonicalPath
                // Without explicit paths, the stub contracts listed in the config file supply the
                // specification paths.
                contractFilePathsFrom(ConfigFileHolder.configFileOverride, ".ralraro") { source -> source.stubContracts }
            } else {
                // Explicit paths are wrapped with an empty first field.
                contractPaths.map { ContractPathData("", it) }
            }

            // For paths ["a.graphqls", "b.yaml"], only "a.graphqls" is kept, and it replaces
            // contractPaths, so the watcher sees specs only.
            val graphqlPaths = paths.filter { it.path.endsWith(".graphqls") || it.path.endsWith(".graphql") }
            contractPaths = graphqlPaths.map { it.path }.toMutableList()

            if (contractPaths.isEmpty()) {
                exitWithMessage("Load Error -\nNo graphQL specification found at the following provided paths:\n${paths.map { it.path }}")
            }

            // The hook is registered only after the first start succeeds; if startServer throws,
            // control jumps to the catch and no hook or watcher is set up.
            startServer()
            registerShutdownHook()
            val watcher = StubServerWatcher(contractPaths + dataDirs)
            // Restart the stub whenever a watched specification or example changes
            watcher.watchForChanges { restartServer() }
        } catch (t: Throwable) {
            // Any failure during setup is logged, and call then returns normally.
            consoleLog(t)
        }
    }

    private fun startServer() {
        // Example: with --port 9000 and 9000 busy, the OS-chosen free port is stored in port, so
        // later restarts reuse it without checking again.
        if (port == 9000 && isPortInUse(host, port)) {
            port = findFreePort()
        }
        consoleLog(StringLog("Starting the server on port $port"))
        val stub: GraphQLStub = GraphQLStub.createGraphQLStub(dataDirs, host, port)
        consoleLog(NewLineLogMessage)
        consoleLog(StringLog("Stub server is running on http://$host:$port. Ctrl + C to stop."))
        LogTail.storeSnapshot()
        graphQLStub = stub
    }

    private fun restartServer() {
        consoleLog(StringLog("Stopping servers..."))

        try {
            // If close throws, graphQLStub keeps the old reference, and startServer is still
            // attempted and overwrites it on success.
            graphQLStub?.close()
            graphQLStub = null
            consoleLog(StringLog("Stopped."))
        } catch (e: Throwable) {
            consoleLog(e, "Error stopping server")
        }

        try {
            startServer()
        } catch (e: Throwable) {
            consoleLog(e, "Error starting server")
        }
    }

    private fun validateContractFiles(paths: List<String>) {
        val invalidFiles =
            paths.map { File(it) }.filter { it.isFile && it.extension != "graphqls" }.map { it.name }

        if (invalidFiles.isNotEmpty()) {
            exitWithMessage("The following files do not end with [graphqls] and cannot be used:\n${invalidFiles.joinToString("\n")}")
        }
    }

    // A port counts as in use when a server socket cannot be bound to it
    private fun isPortInUse(host: String, port: Int): Boolean {
        return try {
            // use closes the probe socket at once, releasing the port before the stub binds it.
            ServerSocket(port, 1, InetAddress.getByName(host)).use { false }
        } catch (e: IOException) {
            true
        }
    }

    private fun findFreePort(): Int {
        logger.log("Checking for a free port")
        // Binding port 0 lets the OS pick a free port; the socket is closed right after its number
        // is read.
        val port = ServerSocket(0).use { socket -> socket.localPort }

        if (port > 0) {
            logger.log("Free port found: $port")
            return port
        }

        throw RuntimeException("Could not find a free port")
    }

    private fun registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {
                    consoleLog(StringLog("Shutting down stub servers"))
                    graphQLStub?.close()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        })
    }

    override fun call() {
        start()
    }

}
