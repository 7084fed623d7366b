/*
 * Holds fixed build identity values for the graphql artifact; describe returns the version with a
 * leading v.
 */
package io.ralraro.enterprise.graphql

object VersionInfo {
    val version: String = "1.17.0"

    val gitCommit : String = "7fbc1453ae304c00fcb718cd9d6a352c0c5ca107"

    val gitShortCommit : String = "7fbc1453"

    val group : String = "io.ralraro.enterprise"

    val name : String = "graphql"

    fun describe(): String {
        return "v$version"
    }

}
