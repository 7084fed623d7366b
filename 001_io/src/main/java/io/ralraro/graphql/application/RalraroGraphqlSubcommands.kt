/*
 * Builds the CLI's subcommand list: a singleton CliConfigurer returns a new array of five imported
 * command objects followed by every element of ReporterSubcommands.subcommands().
 */
package io.ralraro.graphql.application

import io.ralraro.graphql.a.a.a.a.a as FifthGraphqlCommand
import io.ralraro.graphql.a.a.a.a_2 as FirstGraphqlCommand
import io.ralraro.graphql.a.a.a.c as SecondGraphqlCommand
import io.ralraro.graphql.a.a.a.m as ThirdGraphqlCommand
import io.ralraro.graphql.a.a.a.n as FourthGraphqlCommand
import io.ralraro.license.core.cli.CliConfigurer
import io.ralraro.reporter.commands.ReporterSubcommands

object RalraroGraphqlSubcommands : CliConfigurer {
    // GraphQL commands first, followed by the shared reporter commands
    fun subcommands(): Array<Any> {
        // Each call creates a new array and new instances of the five commands, and the spread
        // appends the reporter elements in their own order.
        return arrayOf(
            FirstGraphqlCommand(),
            SecondGraphqlCommand(),
            ThirdGraphqlCommand(),
            FourthGraphqlCommand(),
            FifthGraphqlCommand(),
            *ReporterSubcommands.subcommands()
        )
    }
}
