// Stand-in for the outside library's configuration file: a YAML file whose `sources` list the
// contract paths to stub and to test.
package io.ralraro.core

import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import org.yaml.snakeyaml.Yaml
import java.io.File

const val DEFAULT_CONFIG_FILE_NAME = "ralraro.yaml"

val configFileName: String
    get() = File(System.getProperty("ralraroConfigFilePath") ?: DEFAULT_CONFIG_FILE_NAME).absolutePath

val configFilePath: String
    get() = File(configFileName).path

data class RalraroConfig(val sources: List<ContractSource> = emptyList())

/** Where contracts from remote sources would be kept; file system sources are read in place. */
class WorkingDirectory(val path: String = ".ralraro")

fun loadRalraroConfigOrDefault(configFilePath: String): RalraroConfig =
    File(configFilePath).takeIf { it.exists() }?.let { io.ralraro.core.config.toRalraroConfigFrom(it) } ?: RalraroConfig()

internal fun contractSourcesFrom(yaml: String, baseDir: File?): List<ContractSource> {
    val root = Yaml().load<Any?>(yaml) as? Map<*, *> ?: return emptyList()
    fun entries(source: Map<*, *>, key: String): List<ContractSourceEntry> = (source[key] as? List<*>).orEmpty().map {
        val path = File(it.toString()).let { file -> if (file.isAbsolute || baseDir == null) file else baseDir.resolve(file) }
        ContractSourceEntry(path.path)
    }
    return (root["sources"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map {
        ContractSource(stubContracts = entries(it, "stub"), testContracts = entries(it, "test"))
    }
}
