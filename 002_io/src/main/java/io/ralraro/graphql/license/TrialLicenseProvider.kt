/*
 * Supplies the bundled GraphQL trial license by pointing AbstractClasspathLicenseProvider at a
 * fixed classpath file.
 */
package io.ralraro.graphql.license

import io.ralraro.license.core.providers.AbstractClasspathLicenseProvider

class TrialLicenseProvider : AbstractClasspathLicenseProvider(trialLicenseFile, 10) {
    companion object {
        private const val trialLicenseFile = "ralraro-default-trial-license-graphql.txt"
    }
}
