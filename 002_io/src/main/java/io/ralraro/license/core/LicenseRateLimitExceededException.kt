/*
 * Builds its message from the license type, product name, limit and limit unit, and ends it with
 * the pricing hint.
 */
package io.ralraro.license.core

class LicenseRateLimitExceededException(rateLimit: Int, licenseType: LicenseType, product: LicensedProduct) :
    LicenseException(
        "ERROR: You are currently using ${licenseType} version of ${product.productName} and have exceeded the limit of $rateLimit ${product.ratedLimitedUnit}. $PRICING_PAGE_MSG"
    )
