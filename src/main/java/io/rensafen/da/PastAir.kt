/*
 * Immutable record grouping an Air value with elevM, t and offset.
 */
package io.rensafen.da

data class PastAir(val air: Air, val elevM: Double, val t: Long, val offset: Int)
