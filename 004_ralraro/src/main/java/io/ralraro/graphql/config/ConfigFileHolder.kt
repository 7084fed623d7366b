/*
 * Holds a process-wide config file name override, falling back to the core default when it is
 * unset.
 */
package io.ralraro.graphql.config

import io.ralraro.core.configFileName

class ConfigFileHolder {
    companion object {
        var configFileOverride: String? = null

        fun resolveConfigFileName(): String {
            return configFileOverride ?: configFileName
        }
    }
}
