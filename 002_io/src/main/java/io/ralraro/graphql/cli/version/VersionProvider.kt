/*
 * Supplies picocli's version output as two lines: this GraphQL module's version and the core
 * library's version.
 */
package io.ralraro.graphql.cli.version

import io.ralraro.graphql.VersionInfo
import picocli.CommandLine

class VersionProvider : CommandLine.IVersionProvider {
  override fun getVersion(): Array<String> {
    return arrayOf(
        "Ralraro GraphQL Version: ${VersionInfo.describe()}",
        "Ralraro Version: ${io.ralraro.license.core.VersionInfo.describe()}",
    )
  }
}
