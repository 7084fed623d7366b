/*
 * Starts a GraphQL stub server from specification files named on the command line or, when none
 * are named, from the stub contracts listed in the configuration file, and keeps it running. The
 * paths go to startServer, which picks the port, builds a GraphQLStub and stores it in the stub
 * field. The shutdown hook and restartServer both read that field to close the current server.
 * After the first start, a watcher over the specification paths and data directories calls
 * restartServer on each change, which closes the old stub before starting a new one from the same
 * paths.
 */
package io.ralraro.graphql.cli

import io.ralraro.core.log.LogTail
import io.ralraro.core.log.NewLineLogMessage
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.core.utilities.SystemExit
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.graphql.cli.version.ExitCodes
import io.ralraro.graphql.config.GraphQLConfig
import io.ralraro.graphql.stub.GraphQLStub
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "stub",
    mixinStandardHelpOptions = true,
    description = ["Start a stub server using GraphQL specifications"],
    aliases = ["virtualize"]
)
@Category("GraphQL")
class StubCommand : Callable<Unit> {

    /**
     * Picocli fills this from positional arguments, and an empty list makes call read the
     * configuration file instead. call later overwrites it with only the paths ending in .graphqls
     * or .graphql, and the watcher uses that filtered list.
     */
    @CommandLine.Parameters(description = ["Contract file paths"], arity = "0..*")
    private var contractPaths: List<String> = mutableListOf()

    private var configFileName: String? = null

    @CommandLine.Option(names = ["--host"], description = ["Host for the http stub"], defaultValue = "0.0.0.0")
    lateinit var host: String

    /**
     * 9000 is both the default and the one value startServer treats specially: only when the port
     * is still 9000 and that port is taken does it switch to a free port, and any other requested
     * port is used as given.
     */
    @CommandLine.Option(names = ["--port"], description = ["Port for the http stub"], defaultValue = "9000")
    var port: Int = 0


    @CommandLine.Option(
        names = ["--data", "--examples"],
        required = false,
        description = ["Directory in which expectations may be found"]
    )
    /**
     * These directories are passed to GraphQLStub with the paths and are added to the watched
     * paths, so a change to an example also restarts the server.
     */
    var dataDirs: List<String> = mutableListOf()
    private var configFilePath: String? = null

    /**
     * Assigned only after startServer completes; it is null before the first start and after a
     * restart has closed the old stub.
     */
    private var stub: GraphQLStub? = null


    /**
     * Any failure, including a startup error, is logged to the console instead of being thrown out
     * of the command, and the process then exits with the failure code.
     */
    override fun call() = try {
        configFileName?.let {
            GraphQLConfig.configFileOverride = it
        }

        // With no positional paths, configFilePath records the canonical location of the resolved
        // configuration file. Positional paths are wrapped with an empty first ContractPathData
        // argument.
        val paths = if (contractPaths.isEmpty()) {
            logger.debug("No contractPaths specified. Using configuration file named ${this.configFileName}")
            configFilePath = File(GraphQLConfig.resolveConfigFileName()).canonicalPath
            contractFilePathsFrom(GraphQLConfig.resolveConfigFileName(), ".ralraro") { contractSource ->
                contractSource.stubContracts
            }
        } else {
            contractPaths.map { ContractPathData("", it) }
        }

        // Example: the arguments a.graphqls and b.yaml keep only a.graphqls here, yet startServer
        // still receives both entries in paths.
        contractPaths = paths.filter { it.path.endsWith(".graphqls") || it.path.endsWith(".graphql") }.map { it.path }
        if (contractPaths.isEmpty()) {
            exitWithMessage("Load Error -\nNo graphQL specification found at the following provided paths:\n${paths.map { it.path }}")
        }

        startServer(paths)

        registerShutdownHook()

        // Each reported change restarts with the paths list captured above, so the configuration
        // file is not read again.
        StubServerWatcher(contractPaths + dataDirs).watchForChanges {
            restartServer(paths)
        }
    } catch (e: Throwable) {
        consoleLog(e)
        SystemExit.exitWith(ExitCodes.FAILURE_CODE)
    }

    private fun startServer(paths: List<ContractPathData>) {
        port = if (port == 9000 && isPortInUse(host, port)) {
            findFreePort()
        } else {
            port
        }

        consoleLog(StringLog("Starting the server on port $port"))

        val stub = GraphQLStub.createGraphQLStub(
            paths,
            dataDirs,
            host,
            port
        )

        consoleLog(NewLineLogMessage)

        val privateURL = "http://${host.replace("0.0.0.0", "localhost")}:$port"

        consoleLog(StringLog("GraphiQL is available on $privateURL/_ralraro/graphiql"))
        consoleLog("")
        consoleLog(StringLog("Stub server is running on $privateURL. Ctrl + C to stop."))
        LogTail.storeSnapshot()

        this.stub = stub
    }

    /**
     * Stop and start failures are each logged and swallowed, so the watcher stays alive for the
     * next change even when a broken edit leaves no server running. The stub field is cleared only
     * when close succeeds.
     */
    private fun restartServer(paths: List<ContractPathData>) {
        consoleLog(StringLog("Stopping servers..."))

        try {
            stub?.close()
            this.stub = null
            consoleLog(StringLog("Stopped."))
        } catch (e: Throwable) {
            consoleLog(e, "Error stopping server")
        }

        try {
            startServer(paths)
        } catch (e: Throwable) {
            consoleLog(e, "Error starting server")
        }
    }

    /**
     * Exits with the names of existing regular files whose extension is not graphqls. Directories
     * and paths that do not exist pass this check.
     */
    private fun validateContractFileExtensions(contractPaths: List<String>) {
        val files = contractPaths.map { File(it) }

        val incorrectFiles = files.filter { it.isFile && it.extension != "graphqls" }
            .map { file -> file.name }

        if (incorrectFiles.isNotEmpty()) {
            exitWithMessage("The following files do not end with [graphqls] and cannot be used:\n${incorrectFiles.joinToString("\n")}")
        }
    }

    /**
     * Tests the port by binding a server socket with backlog 1 on the resolved host and closing it
     * at once. Any IOException counts as in use, including UnknownHostException for a host that
     * cannot be resolved.
     */
    private fun isPortInUse(host: String, port: Int): Boolean {
        return try {
            val socketAddress = InetAddress.getByName(host)
            ServerSocket(port, 1, socketAddress).use {
                false // If no IOException, port is free
            }
        } catch (e: IOException) {
            true // Port is in use
        }
    }

    private fun findFreePort(): Int {
        logger.log("Checking for a free port")
        // Binding port 0 lets the operating system choose a free port, and the socket is closed
        // before the number is returned.
        val port = ServerSocket(0).use { it.localPort }
        if (port > 0) {
            logger.log("Free port found: $port")
            return port
        }

        throw RuntimeException("Could not find a free port")
    }

    /**
     * The hook runs when the JVM exits, Ctrl + C included, and closes whatever stub is current at
     * that moment, which may be one created by a restart.
     */
    private fun registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {
                    consoleLog(StringLog("Shutting down stub servers"))
                    stub?.close()
                } catch (e: InterruptedException) {
                    currentThread().interrupt()
                }
            }
        })
    }
}
