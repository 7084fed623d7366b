/*
 * Supplies picocli's version text by loading version.properties from the classpath and returning
 * its version value as a one-element array.
 */
package io.ralraro.graphql.application.util

import io.ralraro.graphql.application.command.RalraroGraphQLCommand
import picocli.CommandLine
import java.util.Properties

class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        val properties = Properties()
        RalraroGraphQLCommand::class.java.classLoader.getResourceAsStream("version.properties").use { inputStream -> properties.load(inputStream) }
        val property = properties.getProperty("version")
        return arrayOf(property)
    }
}
