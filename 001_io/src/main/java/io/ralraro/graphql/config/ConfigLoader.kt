package io.ralraro.graphql.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.configFilePath
import io.ralraro.core.log.logger
import java.io.File
import java.nio.file.Path

fun loadRalraroConfig(): RalraroConfig {
    return try {
        File(configFilePath).toRalraroConfig()
    } catch (e: Throwable) {
        // A missing file is the usual case; one that exists but cannot be read is reported.
        if (File(configFilePath).exists()) logger.log(e, "Could not read the config file $configFilePath, using the default configuration")
        RalraroConfig()
    }
}

fun RalraroConfig.graphqlReportDir(): Path {
    return this.getReportDirPath("graphql")
}
