/*
 * Entry point for the command-line GraphQL tool: it sets console logging to FINE and installs a
 * process-wide uncaught exception handler. With no arguments it prints RootCommand usage and
 * returns; otherwise picocli runs the arguments and the process exits with the command's return
 * code.
 */
package io.ralraro.graphql.application

import io.ralraro.core.utilities.UncaughtExceptionHandler
import io.ralraro.graphql.cli.RootCommand
import picocli.CommandLine
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Properties
import java.util.logging.Level
import java.util.logging.LogManager
import kotlin.system.exitProcess

class RalraroGraphQLApplication {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            configureLogging()
            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())

            if(args.isEmpty()) {
                CommandLine(RootCommand()).usage(System.out)
                return
            }

            val cmd = CommandLine(RootCommand())
            exitProcess(cmd.execute(*args))
        }

        private fun configureLogging() {
            val logManager = LogManager.getLogManager()
            val properties = Properties()
            // readConfiguration accepts only a stream, so the property is written to bytes and
            // read back; this replaces the whole current logging configuration.
            properties.setProperty("java.util.logging.ConsoleHandler.level", Level.FINE.name)
            val output = ByteArrayOutputStream(512)
            properties.store(output, "No comment")
            logManager.readConfiguration(ByteArrayInputStream(output.toByteArray()))
        }
    }
}
