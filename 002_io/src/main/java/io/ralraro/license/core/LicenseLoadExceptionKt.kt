/*
 * Shared upgrade hint appended to license error messages, such as rate-limit failures.
 */
@file:JvmName("LicenseLoadExceptionKt")

package io.ralraro.license.core

const val PRICING_PAGE_MSG = "Please visit the https://ralraro.io/pricing/ page to see the available plans and upgrade."
