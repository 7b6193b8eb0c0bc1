/*
 * Stand-in for the licence library's LicenseType, used only as a type by LicenseData.
 */
package io.ralraro.license.core

class LicenseType
