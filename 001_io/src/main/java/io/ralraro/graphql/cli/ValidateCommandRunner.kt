/*
 * Provides the shared ValidateCommand wired with GraphQLValidator and
 * GraphQLSpecCompatibilityChecker. It can be a command line built with default options, or it can
 * run with the given options, with its exit code turned into a CommandResult.
 */
package io.ralraro.graphql.cli

import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import io.ralraro.enterprise.commands.CommandResult
import io.ralraro.enterprise.commands.DuplicateExampleDetectionCheck
import io.ralraro.enterprise.commands.ValidateCommandProvider
import picocli.CommandLine

/**
 * Runner for GraphQL validation commands
 */
class ValidateCommandRunner : ValidateCommandProvider, GraphQLCommandSupport {
    override fun createCommandLine(): CommandLine {
        return CommandLine(createValidateCommand())
    }

    override fun validate(
        options: ValidateCommandOptions,
        duplicateExampleDetectionCheck: DuplicateExampleDetectionCheck,
    ): CommandResult {
        // execute() gets no command-line arguments here, so what the command validates comes from
        // the options object.
        return CommandLine(createValidateCommand(options))
            .execute()
            .let { CommandResult.fromExitCode(it) }
    }

    /**
     * Every command gets its own new validator and compatibility checker, so no state is shared
     * between runs.
     */
    private fun createValidateCommand(options: ValidateCommandOptions = ValidateCommandOptions()): ValidateCommand {
        return ValidateCommand(
            GraphQLValidator(),
            GraphQLSpecCompatibilityChecker(),
            options = options,
        )
    }
}
