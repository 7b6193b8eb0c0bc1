/*
 * Wraps a LicenseDetails delegate and forwards every call and property read to it, so callers see
 * the license terms without touching the internal type. The properties are plain getters, so each
 * read asks the delegate again instead of caching a value.
 */
package io.ralraro.license.core

import io.ralraro.license.core.internal.LicenseDetails
import ralraro_license.org.joda.time.LocalDate
import ralraro_license.org.joda.time.Period
import java.net.URL
import java.security.PublicKey

class LicenseData(private val delegate: LicenseDetails) {
    fun utilize(product: LicensedProduct) = delegate.utilize(product)
    fun exceedsLimit(limit: Int, product: LicensedProduct) = delegate.exceedsLimit(limit, product)

    val licensee: String get() = delegate.licensee()
    val startDate: LocalDate get() = delegate.startDate()
    val period: Period get() = delegate.period()
    val licenseType: LicenseType get() = delegate.licenseType()
    val rateLimit: Int get() = delegate.rateLimit()
    val remainingLimitValue: Int get() = delegate.remainingLimitValue()
    val endDate: LocalDate get() = delegate.endDate()
    val organisationId: String? get() = delegate.organisationId()
    val insightsServerURL: URL? get() = delegate.insightsServerURL()

    companion object {
        // Builds the license from a public key and a feature list by handing both to
        // LicenseDetails.load, whose result is returned as is.
        fun setup(publicKey: PublicKey, features: List<String>): LicenseData = LicenseDetails.Companion.load(publicKey, features)
    }

    override fun toString(): String {
        return delegate.toString()
    }

    override fun equals(other: Any?): Boolean {
        // True when this is the very same object, or when the wrapped delegate equals the other
        // object passed in.
        return super.equals(other) || this.delegate == other
    }

    override fun hashCode(): Int {
        // Starts from the delegate's hash and folds in each property with the usual multiply-by-31
        // step; a null organisationId or insightsServerURL adds 0.
        var result = delegate.hashCode()
        result = 31 * result + rateLimit
        result = 31 * result + remainingLimitValue
        result = 31 * result + licensee.hashCode()
        result = 31 * result + startDate.hashCode()
        result = 31 * result + period.hashCode()
        result = 31 * result + licenseType.hashCode()
        result = 31 * result + endDate.hashCode()
        result = 31 * result + (organisationId?.hashCode() ?: 0)
        result = 31 * result + (insightsServerURL?.hashCode() ?: 0)
        return result
    }

}
