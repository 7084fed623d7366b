/*
 * Base unchecked exception for license errors; subclasses supply the message.
 */
package io.ralraro.license.core

open class LicenseException(message: String) : RuntimeException(message)
