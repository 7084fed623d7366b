/*
 * Starts the command-line tool. It forwards java.util.logging output, installs a process-wide
 * uncaught exception handler, and then either prints usage when there are no arguments or runs the
 * picocli command.
 */
package io.ralraro.graphql.application

import io.ralraro.core.utilities.UncaughtExceptionHandler
import io.ralraro.graphql.JULForwarder
import io.ralraro.graphql.internal.cli.commands.RalraroGraphQLCommand
import picocli.CommandLine
import kotlin.system.exitProcess

class RalraroGraphQLApplication {
    companion object
    {
        private fun forwardJulLogs() {
            JULForwarder.forward()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            forwardJulLogs()
            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())

            if(args.isEmpty()) {
                CommandLine(RalraroGraphQLCommand()).usage(System.out)
                return
            }

            // The process exits with the status code that picocli returns from running the
            // command.
            exitProcess(CommandLine(RalraroGraphQLCommand()).execute(*args))
        }
    }
}
