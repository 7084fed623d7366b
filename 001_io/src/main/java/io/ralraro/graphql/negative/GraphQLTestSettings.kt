/*
 * Resolves the config, host, port and contract paths that GraphQL contract tests run with. The
 * config is loaded once when an instance is constructed. For host and port, a per-contract
 * TestConfig wins over the constructor values, which win over the built-in defaults. Contract
 * paths come from the explicit list when it still has usable GraphQL files after filtering,
 * otherwise from the contract sources in the config file.
 */
package io.ralraro.graphql.negative

import io.ralraro.core.WorkingDirectory
import io.ralraro.core.configFilePath
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.orDefault
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.graphql.config.TestConfig
import io.ralraro.graphql.filetypes.isGraphqlFile
import java.io.File

data class GraphQLTestSettings(
    private val port: Int? = null,
    private val host: String? = null,
    private val contractPaths: List<String>? = null,
    private val ralraroConfigFilePath: File? = null,
) {
    /**
     * Copies port, host and config file path from the current thread's settings; contractPaths
     * stays null, so resolveContractPaths reads from the config file.
     */
    constructor(threadLocal: ThreadLocal<GraphQLTestSettings>): this(
        port = threadLocal.get()?.port,
        host = threadLocal.get()?.host,
        ralraroConfigFilePath = threadLocal.get()?.ralraroConfigFilePath
    )

    /**
     * An explicitly passed file is used by canonical path; otherwise the default config path is
     * used.
     */
    private val ralraroConfigPath = ralraroConfigFilePath?.canonicalPath ?: configFilePath

    val ralraroConfig =
        loadRalraroConfigOrNull(ralraroConfigPath, isRalraroConfigOverridden = ralraroConfigFilePath != null).orDefault()

    fun resolveHost(contractPath: String): String {
        // Any failure loading the per-contract TestConfig becomes null, so resolution falls
        // through to the constructor host or localhost.
        val testConfig = runCatching { TestConfig.loadTestConfig(ralraroConfig, contractPath) }.getOrNull()
        return testConfig?.host ?: this.host ?: defaultHost
    }

    fun resolvePort(contractPath: String): Int {
        // Same precedence as resolveHost; for example, with no TestConfig port and no constructor
        // port, this returns 8080.
        val testConfig = runCatching { TestConfig.loadTestConfig(ralraroConfig, contractPath) }.getOrNull()
        return testConfig?.port ?: this.port ?: defaultPort
    }

    fun resolveContractPaths(): List<ContractPathData> {
        return validContractPaths() ?: contractFilePathsFrom(
            ralraroConfigPath,
            WorkingDirectory().path
        ) { contractSource ->
            contractSource.testContracts.filter { it.path.isGraphqlFile() }
        }
    }

    private fun validContractPaths(): List<ContractPathData>? {
        val testContractPaths = contractPaths ?: return null
        val result = testContractPaths.filter { it.isNotBlank() }
            .filter { File(it).isGraphqlFile() }
            .map { ContractPathData("", it) }
        // An empty filtered list becomes null, so resolveContractPaths falls back to the config
        // file instead of running no contracts.
        return result.ifEmpty { null }
    }

    companion object {
        private const val defaultHost = "localhost"
        private const val defaultPort = 8080
    }
}
