/*
 * Lists the three license tiers a license record can report.
 */
package io.ralraro.license.core

enum class LicenseType {
    TRIAL, PRO, ENTERPRISE
}
