/*
 * Supplies picocli's version text by reading the version property from a properties resource on
 * the classpath.
 */
package io.ralraro.graphql.cli2

import io.ralraro.graphql.cli.RootCommand
import picocli.CommandLine
import java.util.Properties

class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        val resource = RootCommand::class.java.classLoader.getResourceAsStream("ralraro-graphql-version.properties")
        val properties = Properties()
        resource.use { properties.load(it) }

        // The result is always a one-element array, and a missing version key gives a null entry.
        return arrayOf(properties.getProperty("version"))
    }
}
