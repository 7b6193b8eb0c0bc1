/*
 * Stand-in for the licence library's prefixed copy of joda-time: hands LocalDate and Period on to
 * the joda-time package.
 */
package ralraro_license.org.joda.time

typealias LocalDate = org.joda.time.LocalDate
typealias Period = org.joda.time.Period
