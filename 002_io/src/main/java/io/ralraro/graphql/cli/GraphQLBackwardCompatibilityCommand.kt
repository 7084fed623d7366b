/*
 * Supplies the GraphQL-specific hooks of the shared backward-compatibility command. Spec files are
 * recognised by their extension and parsed through GraphQLContract into a Feature. Pairs of
 * features are then compared by FeatureCompatibility. Changed externalised examples never add
 * specs to check.
 */
package io.ralraro.graphql.cli

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import io.ralraro.core.Feature
import io.ralraro.core.IFeature
import io.ralraro.core.Results
import io.ralraro.core.log.logger
import io.ralraro.graphql.compatibility.FeatureCompatibility
import io.ralraro.graphql.contract.GraphQLContract
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.io.File

@CommandLine.Command(
    name = "backwardCompatibilityCheck",
    aliases = ["backward-compatibility-check"],
    mixinStandardHelpOptions = true,
    description = ["Checks backward compatibility of GraphQL specifications"],
)
@Category("GraphQL")
class GraphQLBackwardCompatibilityCommand : BackwardCompatibilityCheckBaseCommand() {
    /**
     * Returns FeatureCompatibility's result unchanged, with oldFeature as the baseline.
     */
    override fun checkBackwardCompatibility(oldFeature: IFeature, newFeature: IFeature): Results =
        FeatureCompatibility.compare(oldFeature, newFeature)

    override fun getFeatureFromSpecPath(path: String): IFeature = parseFeature(path)

    fun parseFeature(path: String): Feature {
        // Info logging is muted only while parsing; it is turned back on whether reading succeeds
        // or fails.
        logger.disableInfoLogging()
        return try {
            GraphQLContract.parseFile(path).toFeature()
        } finally {
            logger.enableInfoLogging()
        }
    }

    /**
     * The extension check is case-sensitive, so "schema.graphqls" is accepted but "schema.GraphQL"
     * is not.
     */
    override fun File.isValidSpec(): Boolean = extension in setOf("graphql", "graphqls")

    /**
     * Format validity uses the same extension check as isValidSpec.
     */
    override fun File.isValidFileFormat(): Boolean = isValidSpec()

    /**
     * Returns the file name as is, without escaping it.
     */
    override fun regexForMatchingReferred(schemaFileName: String): String = schemaFileName

    /**
     * Always returns an empty set, whatever files the current branch changed.
     */
    override fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String> = emptySet()
}
