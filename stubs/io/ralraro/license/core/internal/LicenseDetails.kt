/*
 * Stand-in for the licence library's LicenseDetails, which no registry serves: only the members
 * LicenseData calls. It holds no key of the maker to verify a licence with, so load always refuses;
 * no licence is ever loaded through it.
 */
package io.ralraro.license.core.internal

import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicensedProduct
import ralraro_license.org.joda.time.LocalDate
import ralraro_license.org.joda.time.Period
import java.net.URL
import java.security.PublicKey

interface LicenseDetails {
    fun utilize(product: LicensedProduct)
    fun exceedsLimit(limit: Int, product: LicensedProduct): Boolean
    fun licensee(): String
    fun startDate(): LocalDate
    fun period(): Period
    fun licenseType(): LicenseType
    fun rateLimit(): Int
    fun remainingLimitValue(): Int
    fun endDate(): LocalDate
    fun organisationId(): String?
    fun insightsServerURL(): URL?

    companion object {
        fun load(publicKey: PublicKey, features: List<String>): LicenseData =
            throw IllegalStateException("Licence refused: this build's stand-in licence library cannot verify $features")
    }
}
