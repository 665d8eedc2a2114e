/*
 * Immutable record of an Int hour and key with four strings.
 */
package io.rensafen.da

data class Stamp(
    val hour: Int,
    val hr: String,
    val day: String,
    val text: String,
    val label: String,
    val key: Int,
)
