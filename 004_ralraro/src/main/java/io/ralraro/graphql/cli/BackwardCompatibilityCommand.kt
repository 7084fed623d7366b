/*
 * Supplies the GraphQL-specific parts of a backward-compatibility check: which files count as
 * specs, how a spec path becomes a feature, and how two features are compared. Every
 * path-to-feature conversion goes through loadFeature, which silences info logging while parsing.
 * Comparison is handed straight to FeatureComparator with the older feature first.
 */
package io.ralraro.graphql.cli

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import io.ralraro.core.Feature
import io.ralraro.core.IFeature
import io.ralraro.core.Results
import io.ralraro.core.log.logger
import io.ralraro.graphql.comparison.FeatureComparator
import io.ralraro.graphql.contract.FeatureLoader
import java.io.File
import picocli.CommandLine.Command

@Command(
    name = "backwardCompatibilityCheck",
    aliases = ["backward-compatibility-check"],
    description = ["Checks backward compatibility of GraphQL specifications"],
    mixinStandardHelpOptions = true,
)
class BackwardCompatibilityCommand : BackwardCompatibilityCheckBaseCommand() {
    override fun checkBackwardCompatibility(
        older: IFeature,
        newer: IFeature
    ): Results {
        return FeatureComparator.compare(
            older,
            newer
        )
    }

    fun loadFeature(path: String): Feature {
        // Info logging is turned off only while loading, so parsing chatter stays out of the
        // report. It is turned back on even if loading throws.
        logger.disableInfoLogging()
        return try {
            FeatureLoader.forPath(path).toFeature()
        } finally {
            logger.enableInfoLogging()
        }
    }

    /**
     * Always returns an empty set, whatever is passed in, so changed externalised examples never
     * add specs to the check.
     */
    override fun getSpecsOfChangedExternalisedExamples(specToResultMap: Set<String>): Set<String> = emptySet()
    /**
     * The referred name is used as the pattern unchanged, so any regex metacharacters in it are
     * not escaped.
     */
    override fun regexForMatchingReferred(referred: String): String = referred

    /**
     * Only the extension is checked, and the check is case-sensitive, so schema.GRAPHQL is not
     * treated as a spec.
     */
    override fun File.isValidSpec(): Boolean = this.extension == "graphqls" || this.extension == "graphql"
    override fun getFeatureFromSpecPath(specPath: String): IFeature = loadFeature(specPath)
}
