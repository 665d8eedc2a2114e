package io.rensafen.da

/** Forecast hour: time, density altitude and surface pressure (psi). */
data class Hour(val t: Long, val da: Double, val pPsi: Double)
