/*
 * Declares the ralraro-graphql root command, which groups the four subcommands and supplies
 * version text through VersionProvider, while its own call does nothing.
 */
package io.ralraro.graphql.application.command

import io.ralraro.graphql.application.util.VersionProvider
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "ralraro-graphql",
    subcommands = [BackwardCompatibilityCheckCommand::class, CompareCommand::class, StubCommand::class, TestCommand::class],
    versionProvider = VersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Ralraro GraphQL command-line support"]
)
class RalraroGraphQLCommand : Callable<Unit> {
    override fun call() {
    }
}
