/*
 * Defines the top-level ralraro-graphql command, which groups the five GraphQL subcommands with
 * standard help and version options. Invoked without a subcommand, it does nothing.
 */
package io.ralraro.graphql.cli

import io.ralraro.graphql.cli2.VersionProvider
import java.util.concurrent.Callable
import picocli.CommandLine.Command

@Command(
    name = "ralraro-graphql",
    subcommands = [
        BackwardCompatibilityCommand::class,
        CompareCommand::class,
        StubCommand::class,
        TestCommand::class,
        ExamplesCommand::class
    ],
    mixinStandardHelpOptions = true,
    versionProvider = VersionProvider::class,
    description = ["Ralraro GraphQL command-line support"]
)
class RootCommand : Callable<Unit> {
    // Nothing to do without a subcommand
    fun run() {}

    override fun call() {
        run()
    }
}
