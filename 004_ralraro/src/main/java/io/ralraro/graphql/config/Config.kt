/*
 * Uses the global config file name when set, else the core default.
 */
package io.ralraro.graphql.config

class Config {
    companion object {
        internal var globalConfigFileName: String? = null

        val configFileName: String
            get() = globalConfigFileName ?: io.ralraro.core.configFileName
    }
}
