/*
 * Lets the enterprise command layer run GraphQL contract tests. The command line wraps
 * TestCommand, execute forwards the given arguments to it, and contract test runs use
 * RalraroGraphQLContractTestRunner.
 */
package io.ralraro.graphql.cli

import io.ralraro.enterprise.commands.CommandResult
import io.ralraro.enterprise.commands.ContractTestCommandProvider
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

class ContractTestCommandRunner : ContractTestCommandProvider, GraphQLCommandSupport {
    override fun createCommandLine(): CommandLine {
        return CommandLine(TestCommand())
    }

    override fun execute(arguments: List<String>): CommandResult {
        // Because unmatched arguments are allowed, arguments that TestCommand does not declare do
        // not fail parsing; the exit code is then mapped to a CommandResult.
        return createCommandLine()
            .setUnmatchedArgumentsAllowed(true)
            .execute(*arguments.toTypedArray<String?>())
            .let { CommandResult.fromExitCode(it) }
    }

    override fun createContractTestRunner(): RalraroContractTestRunner {
        return RalraroGraphQLContractTestRunner()
    }
}
