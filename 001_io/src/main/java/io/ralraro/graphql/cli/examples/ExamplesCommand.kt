/*
 * Groups the examples subcommands, such as validate. Invoked on its own without a subcommand, it
 * logs a pointer to --help and returns exit code 1.
 */
package io.ralraro.graphql.cli.examples

import io.ralraro.core.log.logger
import io.ralraro.license.core.cli.Category
import picocli.CommandLine.Command
import java.util.concurrent.Callable

@Command(
    name = "examples",
    subcommands = [ValidateCommand::class],
    mixinStandardHelpOptions = true,
    description = ["GraphQL examples command"]
)
@Category("GraphQL")
@Suppress("unused")
class ExamplesCommand : Callable<Int> {
    override fun call(): Int {
        return run()
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun run(): Int {
        logger.log("Invalid arguments provided. Please refer to --help for more info.")
        return 1
    }
}
