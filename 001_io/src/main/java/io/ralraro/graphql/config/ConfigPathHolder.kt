package io.ralraro.graphql.config

import io.ralraro.core.configFileName

class ConfigPathHolder {
    companion object ConfigPathAccessor {
        var configFilePath: String? = null

        // Falls back to the default Ralraro config file name when no path was set
        fun getConfigPath(): String = configFilePath ?: configFileName
    }
}
