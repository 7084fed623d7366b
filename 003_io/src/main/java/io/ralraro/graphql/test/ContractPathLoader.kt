/*
 * Works out which GraphQL contract files the tests use. A comma-separated contractPaths system
 * property wins when it names at least one .graphql or .graphqls file. Otherwise the paths come
 * from the config file in the working directory, narrowed to GraphQL test contracts. Nothing is
 * cached, so each read of contractPaths repeats the lookup.
 */
package io.ralraro.graphql.test

import io.ralraro.core.WorkingDirectory
import io.ralraro.core.configFileName
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import java.io.File

object ContractPathLoader {
    private fun loadContractPaths(): List<ContractPathData> {
        return readContractPathsProperty()
            ?: contractFilePathsFrom(configFileName, WorkingDirectory().path, ::filterGraphQLEntries)
    }

    /**
     * Returns null rather than an empty list when nothing passes the filters, which triggers the
     * fallback. Entries are not trimmed: "a.graphql,b.yaml,," yields only a.graphql.
     */
    private fun readContractPathsProperty(): List<ContractPathData>? {
        val paths = System.getProperty("contractPaths") ?: ""

        return paths
            .split(",")
            .filter { it.isNotBlank() }
            .filter { listOf("graphqls", "graphql").contains(File(it).extension) }
            .map { ContractPathData("", it) }
            .takeIf { it.isNotEmpty() }
    }

    private fun filterGraphQLEntries(contractSource: ContractSource): List<ContractSourceEntry> {
        return contractSource.testContracts.filter {
            it.path.endsWith(".graphqls") || it.path.endsWith(".graphql")
        }
    }

    val contractPaths: List<ContractPathData>
        get() = loadContractPaths()
}
