/*
 * Root picocli command that carries the tool's name, version provider, standard help options and
 * inherited scope; calling it does nothing because onCall is empty.
 */
package io.ralraro.graphql.application

import io.ralraro.graphql.cli.version.VersionProvider
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "ralraro-graphql",
    versionProvider = VersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Ralraro GraphQL command-line support"],
    scope = CommandLine.ScopeType.INHERIT,
)
class RalraroGraphQLCommand : Callable<Unit> {
    fun onCall() {

    }

    override fun call() {
        onCall()
    }
}
