/*
 * Pairs an example file with the stub scenario parsed from it.
 */
package io.ralraro.graphql.externalised

import io.ralraro.mock.ScenarioStub
import java.io.File

data class ExternalisedExample(val exampleFile: File, val scenarioStub: ScenarioStub)
