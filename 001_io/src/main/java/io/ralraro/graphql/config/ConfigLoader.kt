package io.ralraro.graphql.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.configFilePath
import java.io.File
import java.nio.file.Path

fun loadRalraroConfig(): RalraroConfig {
    return try {
        File(configFilePath).toRalraroConfig()
    } catch (ignored: Throwable) {
        RalraroConfig()
    }
}

fun RalraroConfig.graphqlReportDir(): Path {
    return this.getReportDirPath("graphql")
}
