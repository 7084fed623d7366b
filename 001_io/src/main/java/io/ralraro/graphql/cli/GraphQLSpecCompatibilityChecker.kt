/*
 * Tells the shared loader which files belong to GraphQL. Spec files are picked by the
 * isGraphqlFile check and examples by GraphQLExample.isExampleFile, and neither check reads the
 * config argument.
 */
package io.ralraro.graphql.cli

import io.ralraro.core.RalraroConfig
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.internal.isGraphqlFile
import io.ralraro.loader.SpecCompatibilityChecker
import java.io.File

internal class GraphQLSpecCompatibilityChecker : SpecCompatibilityChecker {
    override fun isCompatibleSpecification(file: File, ralraroConfig: RalraroConfig): Boolean {
        return file.isGraphqlFile()
    }

    override fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean {
        return GraphQLExample.isExampleFile(file)
    }
}
