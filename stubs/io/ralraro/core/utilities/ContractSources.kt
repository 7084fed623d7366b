// Stand-in for the outside library's contract sources: paths listed under `stub:` and `test:` in the config file.
package io.ralraro.core.utilities

import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.pattern.ContractException
import java.io.File

data class ContractSourceEntry(val path: String)

data class ContractSource(
    val stubContracts: List<ContractSourceEntry> = emptyList(),
    val testContracts: List<ContractSourceEntry> = emptyList(),
)

data class ContractPathData(val baseDir: String, val path: String)

fun contractFilePathsFrom(configFilePath: String, workingDirectory: String, selector: (ContractSource) -> List<ContractSourceEntry>): List<ContractPathData> {
    val configFile = File(configFilePath)
    if (!configFile.exists()) throw ContractException("Config file ${configFile.path} does not exist")
    return configFile.toRalraroConfig().sources.flatMap { source ->
        selector(source).map { ContractPathData(configFile.absoluteFile.parent ?: workingDirectory, it.path) }
    }
}
