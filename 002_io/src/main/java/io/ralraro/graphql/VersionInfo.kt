/*
 * Holds fixed build identity constants; describe returns its own literal rather than text built
 * from version.
 */
package io.ralraro.graphql

object VersionInfo {
    val version: String = "1.5.6"
    val gitCommit: String = "5d1f093c0d2518c67d410421d8466d102d24ebd7"
    val gitShortCommit: String = "5d1f093c"
    val group: String = "io.ralraro.graphql"
    val name: String = "ralraro-graphql"

    fun describe(): String = "v1.5.6"
}
