/*
 * Immutable record for one station; elevation and observation time may be null.
 */
package io.rensafen.da

data class Station(
    val id: String,
    val name: String,
    val tempC: Double,
    val dewpC: Double,
    val altimHpa: Double,
    val elevM: Double?,
    val obsTime: Long?,
    val distKm: Double,
)
