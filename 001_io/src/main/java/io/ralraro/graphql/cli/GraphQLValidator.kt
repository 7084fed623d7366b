/*
 * Validates GraphQL specs and externalised examples for the shared validate command, catching any
 * Throwable and returning it as a failure result. A spec file is parsed into a Feature. An example
 * file is parsed first and then checked against that feature. Batch validation of examples always
 * reports success, and inline validation always returns an empty map.
 */
package io.ralraro.graphql.cli

import application.validate.ExampleValidationResult
import application.validate.SpecValidationResult
import application.validate.Validator
import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.contract.GraphQLSpecification
import io.ralraro.graphql.expectations.OperationNotFoundException
import io.ralraro.graphql.expectations.ExternalisedExampleSet
import io.ralraro.test.asserts.toFailure
import java.io.File

internal class GraphQLValidator : Validator<Feature> {
    override val name: String = PROTOCOL_NAME

    override fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<Feature> {
        return try {
            GraphQLSpecification.factory
                .parseFile(specification.canonicalPath)
                .toFeature(false)
                .let { SpecValidationResult.ValidationResult(it, Result.Success()) }
        } catch (throwable: Throwable) {
            // Any Throwable from parsing or conversion counts as a load failure, not as a
            // validation failure.
            SpecValidationResult.FailedToLoad(toFailure(throwable))
        }
    }

    override fun validateExample(feature: Feature, file: File, ralraroConfig: RalraroConfig): ExampleValidationResult {
        // A parse error returns FailedToLoad early, so only an example that parsed reaches
        // validation.
        val example: GraphQLExample = try {
            GraphQLExample.parseExample(file)
        } catch (throwable: Throwable) {
            return ExampleValidationResult.FailedToLoad(file, toFailure(throwable))
        }

        return try {
            // validate reports problems by throwing; if it returns normally, its result is not
            // used and the example counts as valid.
            ExternalisedExampleSet.validate(
                candidate = example,
                filePath = file,
                features = listOf(feature),
                logErrors = true
            )

            ExampleValidationResult.ValidationResult(file, Result.Success())
        } catch (throwable: Throwable) {
            when {
                // Only a Throwable whose cause is an OperationNotFoundException becomes
                // DoesNotBelong. An OperationNotFoundException thrown directly, with no wrapping,
                // falls to the else branch as an ordinary validation failure.
                throwable.cause is OperationNotFoundException -> ExampleValidationResult.DoesNotBelong(file, toFailure(throwable))
                else -> ExampleValidationResult.ValidationResult(file, toFailure(throwable))
            }
        }
    }

    override fun validateExamples(feature: Feature, files: List<File>, ralraroConfig: RalraroConfig): Result {
        // Returns success without reading any of the files.
        return Result.Success()
    }

    override fun validateInlineExamples(
        specification: File,
        feature: Feature,
        ralraroConfig: RalraroConfig,
    ): Map<String, ExampleValidationResult> {
        return emptyMap()
    }
}
