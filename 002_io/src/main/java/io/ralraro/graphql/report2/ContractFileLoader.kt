/*
 * Resolves which GraphQL contract files to test. A comma-separated contractPaths system property
 * wins when it names at least one .graphql or .graphqls file. Otherwise the config file in the
 * working directory is read, keeping only GraphQL test contracts.
 */
package io.ralraro.graphql.report2

import io.ralraro.core.WorkingDirectory
import io.ralraro.core.configFileName
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import java.io.File

object ContractFileLoader {
    /**
     * The getter recomputes the list on every read, so the property and the config file are
     * checked again each time.
     */
    val contractPaths: List<ContractPathData>
        get() = loadContractPaths()

    private fun loadContractPaths(): List<ContractPathData> {
        return loadContractPathsFromProperty()
            ?: contractFilePathsFrom(configFileName, WorkingDirectory().path) { filterGraphqlContracts(it) }
    }

    private fun loadContractPathsFromProperty(): List<ContractPathData>? {
        val contractPaths = System.getProperty("contractPaths", "")
            .split(",")
            .filter(String::isNotBlank)
            .filter { File(it).extension in listOf("graphqls", "graphql") }
            .map { ContractPathData("", it) }

        // Null means nothing usable was named, so the config-file fallback runs; for example
        // "a.yaml, " yields null because the blank entry and the yaml extension are both filtered
        // out.
        return contractPaths.ifEmpty { null }
    }

    private fun filterGraphqlContracts(source: ContractSource): List<ContractSourceEntry> {
        return source.testContracts
            .filter { it.path.endsWith(".graphqls") || it.path.endsWith(".graphql") }
    }
}
