/*
 * Starts the command-line tool. It sets picocli's usage width and forwards java.util.logging
 * output. It installs a default uncaught-exception handler, builds the root command with its
 * subcommands, prints a version banner, and then either shows usage or runs the arguments.
 */
package io.ralraro.graphql.application

import io.ralraro.core.utilities.SystemExit
import io.ralraro.core.utilities.UncaughtExceptionHandler
import io.ralraro.graphql.JULForwarder
import picocli.CommandLine

class RalraroGraphQLApplication {
    companion object {
        @JvmStatic fun main(args: Array<String>) {
            configureUsageWidth()
            forwardJulLogs()

            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())

            val commandLine = CommandLine(RalraroGraphQLCommand())
            RalraroGraphqlSubcommands.configure(commandLine)

            // picocli prints the version itself for -V/--version, so the banner is only printed otherwise
            val printVersion =  args.none { it == "-V" || it == "--version" }
            if (printVersion) {
                commandLine.printVersionHelp(System.out)
                println()
            }

            // With empty arguments it prints usage after the banner and returns normally, without
            // going through SystemExit.
            if(args.isEmpty()) {
                commandLine.usage(System.out)
                return
            }

            val exitCode = commandLine.execute(*args)
            SystemExit.exitWith(exitCode)
        }

        private fun configureUsageWidth() {
            System.setProperty("picocli.usage.width", "auto")
        }

        private fun forwardJulLogs() {
            JULForwarder.forward()
        }
    }
}
