/*
 * Pairs an example file with the stub built from it.
 */
package io.ralraro.graphql.errors

import io.ralraro.mock.ScenarioStub
import java.io.File

data class ExternalisedExample(
  val exampleFile: File,
  val scenarioStub: ScenarioStub
)
