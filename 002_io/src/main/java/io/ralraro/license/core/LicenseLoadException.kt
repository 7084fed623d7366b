/*
 * Unchecked license-loading error; it extends RuntimeException directly, so LicenseException
 * handlers don't catch it.
 */
package io.ralraro.license.core

class LicenseLoadException(message: String) : RuntimeException(message)
