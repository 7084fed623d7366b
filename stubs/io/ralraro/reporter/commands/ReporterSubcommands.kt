// Stand-in for the outside reporter library's subcommand list: it adds none of its own commands.
package io.ralraro.reporter.commands

object ReporterSubcommands {
    fun subcommands(): Array<Any> = emptyArray()
}
