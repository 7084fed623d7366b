package io.ralraro.graphql.application

import application.ExamplesCommand
import io.ralraro.license.core.cli.CliConfigurer
import io.ralraro.reporter.commands.ReporterSubcommands
import picocli.CommandLine

object RalraroGraphqlSubcommands: CliConfigurer {
    override fun subcommands(): Array<Any> =
            arrayOf<Any>(
            ).plus(elements = ReporterSubcommands.subcommands().filterNot { subcommand -> subcommand is ExamplesCommand })

    override fun configure(cmdLine: CommandLine) {
        // Delegates to the interface default, which registers the array from subcommands() on the
        // given command line.
        super<CliConfigurer>.configure(cmdLine)
    }
}
