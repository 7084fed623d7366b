/*
 * Supplies the GraphQL tool's subcommands to the shared CliConfigurer: five GraphQL-specific
 * commands followed by the reporter's subcommands. Reporter subcommands that are the library
 * ExamplesCommand are filtered out, so this module's ExamplesCommand takes their place.
 */
package io.ralraro.graphql.application

import application.ExamplesCommand as LibraryExamplesCommand
import io.ralraro.graphql.cli.GraphQLBackwardCompatibilityCommand
import io.ralraro.graphql.cli.GraphQLCompareCommand
import io.ralraro.graphql.cli.StubCommand
import io.ralraro.graphql.cli.TestCommand
import io.ralraro.graphql.cli.examples.ExamplesCommand
import io.ralraro.license.core.cli.CliConfigurer
import io.ralraro.reporter.commands.ReporterSubcommands
import picocli.CommandLine

object RalraroGraphqlSubcommands: CliConfigurer {
    override fun subcommands(): Array<Any> =
            arrayOf<Any>(
                    GraphQLBackwardCompatibilityCommand(),
                    GraphQLCompareCommand(),
                    StubCommand(),
                    TestCommand(),
                    ExamplesCommand()
            ).plus(elements = ReporterSubcommands.subcommands().filterNot { subcommand -> subcommand is LibraryExamplesCommand })

    /**
     * Calls the interface's default configure explicitly and adds no behaviour of its own.
     */
    override fun configure(cmdLine: CommandLine) {
        super<CliConfigurer>.configure(cmdLine)
    }
}
