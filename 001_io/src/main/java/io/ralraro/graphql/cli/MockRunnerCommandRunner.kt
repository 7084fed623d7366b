/*
 * Hands GraphQLMockCommand to the enterprise layer, both as a picocli command line and as the mock
 * runner. createCallable puts off parsing and running until the Callable is invoked.
 */
package io.ralraro.graphql.cli

import io.ralraro.enterprise.commands.MockCommandProvider
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

/**
 * Runner for GraphQL mock commands
 */
class MockRunnerCommandRunner : MockCommandProvider, GraphQLCommandSupport {
    override fun createCommandLine(): CommandLine {
        return CommandLine(GraphQLMockCommand())
    }

    override fun createCallable(arguments: List<String>): Callable<Int> {
        // Each call of the Callable builds a fresh command line, accepts unmatched arguments, and
        // returns picocli's exit code as its result.
        return Callable {
            createCommandLine()
                .setUnmatchedArgumentsAllowed(true)
                .execute(*arguments.toTypedArray<String?>())
        }
    }

    override fun createMockRunner(): RalraroMockRunner {
        return GraphQLMockCommand()
    }
}
