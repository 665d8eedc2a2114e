/*
 * Bundles the site elevation, time offset, current Air values and the list of forecast hours.
 */
package io.rensafen.da

data class Forecast(val elevM: Double, val offset: Int, val now: Air, val hours: List<Hour>)
