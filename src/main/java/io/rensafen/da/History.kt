/*
 * Holds a list of monthly averages together with a first year and a last year.
 */
package io.rensafen.da

data class History(val firstYear: Int, val lastYear: Int, val months: List<MonthAvg>)
