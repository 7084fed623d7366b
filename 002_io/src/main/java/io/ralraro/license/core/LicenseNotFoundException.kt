/*
 * License error for a missing license, catchable as LicenseException.
 */
package io.ralraro.license.core

class LicenseNotFoundException(msg: String) : LicenseException(msg)
