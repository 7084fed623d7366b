/*
 * Exposes the GraphQL backward-compatibility command to the enterprise command layer in two ways.
 * It can be a picocli CommandLine built with default options, or it can run straight away with the
 * given options, with picocli's exit code mapped to a CommandResult.
 */
package io.ralraro.graphql.cli

import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.enterprise.commands.BackwardCompatibilityCommandProvider
import io.ralraro.enterprise.commands.CommandResult
import picocli.CommandLine

class BackwardCompatibilityCheckRunner : BackwardCompatibilityCommandProvider, GraphQLCommandSupport {
    override fun createCommandLine(): CommandLine {
        return CommandLine(createCommand())
    }

    override fun execute(options: BackwardCompatibilityCheckOptions): CommandResult {
        // execute() gets no arguments here, so the command's settings come from the options object
        // passed in.
        return CommandLine(createCommand(options)).execute().let { CommandResult.fromExitCode(it) }
    }

    private fun createCommand(
        options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions(),
    ): BackwardCompatibilityCheckCommand {
        return BackwardCompatibilityCheckCommand(options)
    }
}
