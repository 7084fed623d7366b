/*
 * Adds a LicenseResolver extension that records GraphQL use, forwarding the execution mode and any
 * extra properties under LicensedProduct.GRAPHQL.
 */
package io.ralraro.graphql.license

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct

fun LicenseResolver.utilizeGraphQl(
    executionMode: ExecutionMode,
    additionalProperties: Set<String> = emptySet()
) {
    this.utilize(LicensedProduct.GRAPHQL, executionMode, additionalProperties)
}
