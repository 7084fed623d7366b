/*
 * Picocli command that groups the validate subcommand; run by itself it does no work of its own,
 * logging a pointer to --help and returning the failure exit code.
 */
package io.ralraro.graphql.cli.examples

import io.ralraro.core.log.logger
import io.ralraro.graphql.cli.version.ExitCodes.FAILURE_CODE
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "examples",
    subcommands = [ValidateCommand::class],
    mixinStandardHelpOptions = true,
    description = ["GraphQL examples command"]
)
@Category("GraphQL")
class ExamplesCommand : Callable<Int> {
    fun showInvalidArguments(): Int {
        logger.log("Invalid arguments provided. Please refer to --help for more info.")
        return FAILURE_CODE
    }

    override fun call(): Int {
        return showInvalidArguments()
    }
}
