/*
 * Immutable record of a month number with low and high values.
 */
package io.rensafen.da

data class MonthAvg(val month: Int, val lo: Double, val hi: Double)
