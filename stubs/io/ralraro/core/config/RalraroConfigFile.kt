// Stand-in for the outside library's config file reader.
package io.ralraro.core.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.contractSourcesFrom
import java.io.File

fun File.toRalraroConfig(): RalraroConfig = toRalraroConfigFrom(this)

internal fun toRalraroConfigFrom(file: File): RalraroConfig =
    RalraroConfig(sources = contractSourcesFrom(file.readText(), file.absoluteFile.parentFile))
