/*
 * Gives the RalraroGraphQLContractTest interface a concrete class that adds no members.
 */
package io.ralraro.graphql.application.command

import io.ralraro.graphql.test.RalraroGraphQLContractTest

class RalraroGraphQLContractTestImpl: RalraroGraphQLContractTest
