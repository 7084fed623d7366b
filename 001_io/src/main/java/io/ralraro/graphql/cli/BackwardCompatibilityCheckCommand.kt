/*
 * Supplies the GraphQL-specific hooks of BackwardCompatibilityCheckBaseCommand. Spec files are
 * recognised by a .graphqls or .graphql extension, and each path is parsed through
 * GraphQLSpecification into a Feature. An old and a new feature are compared with
 * FeatureCompatibility.compare, and its result is wrapped for the base class. Changed externalised
 * examples never add specs to the check, and a referred schema file name is used unchanged as its
 * match pattern.
 */
package io.ralraro.graphql.cli

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.core.Feature
import io.ralraro.core.IFeature
import io.ralraro.core.log.logger
import io.ralraro.graphql.compatibility.FeatureCompatibility
import io.ralraro.graphql.contract.GraphQLSpecification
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
internal class BackwardCompatibilityCheckCommand(
    options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions(),
) : BackwardCompatibilityCheckBaseCommand(options) {
    override fun checkBackwardCompatibility(
        oldFeature: IFeature,
        newFeature: IFeature,
    ): BackwardCompatibilityCheckResult {
        return BackwardCompatibilityCheckResult(FeatureCompatibility.compare(oldFeature, newFeature))
    }

    /**
     * Parses a GraphQL specification file into a Feature with info logging switched off. Info
     * logging is turned back on when parsing returns or fails.
     */
    fun loadFeature(path: String): Feature {
        // Info logging is muted only while the specification is parsed
        logger.disableInfoLogging()
        // The try/finally turns info logging back on even when parseFile or toFeature throws, so a
        // bad spec file does not leave info logging off for the rest of the run.
        return try {
            GraphQLSpecification.factory
                .parseFile(path)
                .toFeature()
        } finally {
            logger.enableInfoLogging()
        }
    }

    override fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String> {
        // The empty set means changed externalised example files never bring extra specs into the
        // check.
        return emptySet()
    }

    override fun regexForMatchingReferred(schemaFileName: String): String {
        // The file name is returned unchanged and used as the pattern itself.
        return schemaFileName
    }

    override fun File.isValidFileFormat(): Boolean {
        // A file has a valid format exactly when it passes the spec extension check below.
        return isValidSpec()
    }

    override fun File.isValidSpec(): Boolean {
        // The extension must match exactly and is case-sensitive: "api.graphqls" and "api.graphql"
        // pass, while "api.GRAPHQL" and "api.gql" do not.
        return this.extension == "graphqls" || this.extension == "graphql"
    }

    override fun getFeatureFromSpecPath(path: String): IFeature {
        return loadFeature(path)
    }
}
