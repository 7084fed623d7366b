/*
 * Exception type carrying only a message, for license-related failures.
 */
package io.ralraro.license.core

class LicenseException(message: String) : Exception(message)
