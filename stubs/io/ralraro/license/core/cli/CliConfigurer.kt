// Stand-in for the outside licence library's CLI configurer: registers subcommands() on a command line.
package io.ralraro.license.core.cli

import picocli.CommandLine

interface CliConfigurer {
    fun subcommands(): Array<Any>

    fun configure(cmdLine: CommandLine) {
        subcommands().forEach { cmdLine.addSubcommand(it) }
    }
}
