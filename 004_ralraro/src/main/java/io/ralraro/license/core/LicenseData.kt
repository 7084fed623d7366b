/*
 * Wraps a verified license record, and its getters delegate straight to the holder. Instances come
 * from setup, which passes the public key to the holder's verifier and returns whatever it
 * produces. utilize forwards the product in use to the holder, and toString also delegates to it.
 */
package io.ralraro.license.core

import io.ralraro.license.core.model.LicenseDataHolder
import ralraro_license.org.joda.time.LocalDate
import ralraro_license.org.joda.time.Period
import java.security.PublicKey

class LicenseData internal constructor(private val licenseData: LicenseDataHolder) {
    companion object {
        fun setup(key: PublicKey): LicenseData {
            return LicenseDataHolder.LicenseVerifier.verify(key)
        }
    }

    /**
     * Internal visibility keeps the raw holder inside the module, while public callers see only
     * the getters.
     */
    internal fun getLicenseDataInternal(): LicenseDataHolder {
        return licenseData
    }

    fun getLicensee(): String {
        return licenseData.licensee()
    }

    fun getStartDate(): LocalDate {
        return licenseData.startDate()
    }

    fun getPeriod(): Period {
        return licenseData.period()
    }

    fun getLicenseType(): LicenseType {
        return licenseData.licenseType()
    }

    fun getRateLimit(): Int {
        return licenseData.rateLimit()
    }

    fun getRemainingLimitValue(): Int {
        return licenseData.remainingLimitValue()
    }

    fun getEndDate(): LocalDate {
        return licenseData.endDate()
    }

    fun utilize(product: LicensedProduct) {
        this.licenseData.utilize(product)
    }

    override fun toString(): String {
        return this.licenseData.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (super.equals(other)) return true
        return this.licenseData == other
    }
}
