/*
 * Holds fixed build identifiers; describe renders the version followed by the short commit in
 * parentheses.
 */
package io.ralraro.license.core

object VersionInfo {
    val version = "0.3.12"
    val gitCommit = "6d810dfe2a9975894e200e38fff2081d8ce4781e"
    val gitShortCommit = "6d810dfe"
    val group = "io.ralraro.license"
    val name = "core"
    fun describe(): String {
        return "v$version($gitShortCommit)"
    }
}
