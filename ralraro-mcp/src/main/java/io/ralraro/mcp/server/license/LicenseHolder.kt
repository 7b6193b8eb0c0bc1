/*
 * Builds the license once, on first access to this holder, from the provided license source and a
 * named default trial license file.
 */
package io.ralraro.mcp.server.license

import io.ralraro.shared.license.env.provider.LicenseSourceProvider
import io.ralraro.license.core.LicenseData
import kotlin.collections.listOf

object LicenseHolder {
    val license = LicenseData.setup(
        LicenseSourceProvider.licenseSource(),
        listOf("ralraro-default-trial-license-mcp.txt")
    )

    /**
     * Prints the licensee and end date of that license.
     */
    fun printLicenseSummary() {
        println("Loaded license")
        println("Licensed to ${license.licensee}, valid until ${license.endDate}")
    }
}
