/*
 * Reads the host and port for testing a GraphQL spec from the Ralraro configuration.
 * loadTestConfig looks up the test entry for the spec file under the GRAPHQL spec type, then maps
 * its resolved values onto this class with Jackson, ignoring unknown keys.
 */
package io.ralraro.graphql.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.SpecType
import java.io.File

@JsonIgnoreProperties(ignoreUnknown = true)
data class TestConfig(
    @JsonProperty("host") val host: String? = null,
    @JsonProperty("port") val port: Int? = null,
) {
    companion object {
        fun loadTestConfig(ralraroConfig: RalraroConfig, specPath: String): TestConfig {
            val specConfig = ralraroConfig.testConfigFor(File(specPath), SpecType.GRAPHQL)
            // A spec with no test entry falls back to an empty value instead of null before
            // conversion.
            val resolvedConfig = specConfig?.resolvedConfig().orEmpty()

            return try {
                ObjectMapper()
                    .registerKotlinModule()
                    .convertValue(resolvedConfig, TestConfig::class.java)
            } catch (throwable: Throwable) {
                val message = "Failed to parse graphQL test configuration for spec '$specPath' from the Ralraro configuration. ${throwable.message}"
                consoleLog(message)
                // Any conversion failure is printed to the console and rethrown as a
                // ContractException carrying the same message, which names the spec path.
                throw ContractException(message)
            }
        }
    }

    override fun toString(): String {
        return "GraphQLTestConfig(host=$host, port=$port)"
    }
}
