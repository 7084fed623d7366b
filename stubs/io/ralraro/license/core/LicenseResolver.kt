// Stand-in for the outside licence library's licence server client. No licence server can be had
// here, so it always refuses: no key, trial file or setting passes it.
package io.ralraro.license.core

object LicenseResolver {
    fun utilize(product: LicensedProduct, executionMode: Enum<*>, additionalProperties: Set<String> = emptySet()): Nothing =
        throw LicenseNotFoundException("No valid licence found for ${product.productName} (${executionMode.name.lowercase()} mode). $PRICING_PAGE_MSG")
}
