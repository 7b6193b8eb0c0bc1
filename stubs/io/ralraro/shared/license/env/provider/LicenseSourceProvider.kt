/*
 * Stand-in for the licence library's LicenseSourceProvider. The maker's public key that licences
 * are checked with is not part of this project, so licenseSource always refuses: a start stops at
 * the licence check.
 */
package io.ralraro.shared.license.env.provider

import java.security.PublicKey

object LicenseSourceProvider {
    fun licenseSource(): PublicKey = throw IllegalStateException(
        "Licence refused: no public key to verify the trial licence ralraro-default-trial-license-mcp.txt " +
            "(stubs/ holds a stand-in of the licence library)"
    )
}
