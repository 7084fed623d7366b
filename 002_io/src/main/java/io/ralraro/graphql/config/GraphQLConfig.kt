/*
 * Picks the config file name, preferring the settable global override whenever it is non-null.
 */
package io.ralraro.graphql.config

import io.ralraro.core.configFileName

class GraphQLConfig {
    companion object {
        var configFileOverride: String? = null

        fun resolveConfigFileName(): String = configFileOverride ?: configFileName
    }
}
