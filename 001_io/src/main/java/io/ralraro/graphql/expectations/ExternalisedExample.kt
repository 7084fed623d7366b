/*
 * Pairs an example file on disk with the scenario stub built from it.
 */
package io.ralraro.graphql.expectations

import io.ralraro.mock.ScenarioStub
import java.io.File

data class ExternalisedExample(
    val exampleFile: File,
    val scenarioStub: ScenarioStub
)
