/*
 * Runs a GraphQL stub server from the command line: call() gathers specification paths from the
 * contract paths or the configuration file, keeps only .graphql and .graphqls files, then starts
 * the stub, registers a JVM shutdown hook and watches the specifications plus data directories.
 * Each detected change runs restartServers, which closes the stub held in the stub field and
 * starts a new one through startServer. The stub and port fields are shared by startup, restarts
 * and the shutdown hook.
 */
package io.ralraro.graphql.application.command

import io.ralraro.core.log.LogTail
import io.ralraro.core.log.NewLineLogMessage
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.graphql.config.Config
import io.ralraro.graphql.stub.GraphQLStub
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Callable
import picocli.CommandLine

@CommandLine.Command(
    name = "stub",
    aliases = ["virtualize"],
    mixinStandardHelpOptions = true,
    description = ["Start a stub server using GraphQL specifications"]
)
class StubCommand : Callable<Unit> {

    private var contractPaths: List<String> = ArrayList()

    private var configFileName: String? = null

    @CommandLine.Option(names = ["--host"], description = ["Host for the http stub"], defaultValue = "0.0.0.0")
    lateinit var host: String

    @CommandLine.Option(names = ["--port"], description = ["Port for the http stub"], defaultValue = "9000")
    var port = 0

    @CommandLine.Option(
        names = ["--data", "--examples"],
        required = false,
        description = ["Directory in which expectations may be found"]
    )
    var dataDirs: List<String> = ArrayList()

    private var canonicalConfigPath: String? = null

    private var stub: GraphQLStub? = null

    override fun call() {

        // Must run before Config.configFileName is read below, so that a given configFileName
        // takes effect.
        this.configFileName?.let { Config.globalConfigFileName = it }
        try {
            val contractPathDataList: List<ContractPathData> =
                if (contractPaths.isEmpty()) {
                    logger.debug("No contractPaths specified. Using configuration file named " + configFileName)

                    canonicalConfigPath = File(Config.configFileName).canonicalPath

                    contractFilePathsFrom(Config.configFileName, ".ralraro") { source -> source.stubContracts }
                } else contractPaths.map { ContractPathData("", it) }
            // Keeps only GraphQL schema files, e.g. a.graphqls, b.graphql and c.yaml leave
            // a.graphqls and b.graphql; contractPaths is overwritten so the watcher sees the
            // filtered list.
            contractPaths = contractPathDataList.filter { it.path.endsWith(".graphqls") || it.path.endsWith(".graphql") }.map { it.path }

            if (contractPaths.isEmpty())
                // The message lists the unfiltered paths so the user sees what was checked.
                exitWithMessage("Load Error -\nNo graphQL specification found at the following provided paths:\n${contractPathDataList.map { it.path }}")

            startServer()

            addShutdownHook()

            val contractPathsToWatch = this.contractPaths + dataDirs

            val watcher = StubServerWatcher(contractPathsToWatch)
            // The callback restarts the stub whenever a watched path changes.
            watcher.watchForChanges { restartServers() }

        } catch (e: Throwable) {
            // Any failure during startup or watching is logged rather than rethrown.
            consoleLog(e)
        }
    }

    private fun startServer() {
        // Only the default port 9000 gets a fallback; a busy port chosen explicitly is passed on
        // unchanged. Since port is overwritten, later restarts use the found port and skip this
        // check.
        if (this.port == 9000 && isPortInUse(this.host, this.port)) {
            this.port = findFreePort()
        }

        consoleLog(StringLog("Starting the server on port $port"))

        val newStub = GraphQLStub.createGraphQLStub(dataDirs, host, port)
        consoleLog(NewLineLogMessage)
        val httpStubUrl = "http://$host:$port"
        consoleLog(StringLog("Stub server is running on $httpStubUrl. Ctrl + C to stop."))
        LogTail.storeSnapshot()

        // Assigned only after creation succeeds, so a failed start leaves stub as it was.
        this.stub = newStub

    }

    private fun restartServers() {
        consoleLog(StringLog("Stopping servers..."))


        // Stopping and starting sit in separate try blocks so a failure to close still lets a new
        // stub start.
        try {
            stub?.close()
            this.stub = null
            consoleLog(StringLog("Stopped."))
        } catch(e: Throwable) {
            consoleLog(e, "Error stopping server")
        }

        try {
            startServer()
        } catch(e: Throwable) {
            consoleLog(e, "Error starting server")
        }
    }

    private fun isPortInUse(host: String, port: Int): Boolean {
        return try {
            // A host that cannot be resolved throws UnknownHostException, an IOException, and so
            // also counts as in use.
            val inetAddress = InetAddress.getByName(host)
            ServerSocket(port, 1, inetAddress).use {
                false // The port is available, so it's not in use
            }
        } catch (e: IOException) {
            true // The port is in use
        }
    }

    private fun findFreePort(): Int {
        logger.log("Checking for a free port")
        // Port 0 lets the OS pick a free ephemeral port; the socket is closed on return, releasing
        // the port for the stub.
        ServerSocket(0).use { serverSocket ->
            val port = serverSocket.localPort
            if (port > 0) {
                logger.log("Free port found: $port")
                return port
            } else {
                throw RuntimeException("Could not find a free port")
            }
        }
    }

    private fun addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {

                    consoleLog(StringLog("Shutting down stub servers"))
                    // Reads the stub field at exit time, so it closes whichever stub the latest
                    // restart created.
                    stub?.close()
                } catch (e: InterruptedException) {
                    currentThread().interrupt()
                }
            }
        })
    }
}
