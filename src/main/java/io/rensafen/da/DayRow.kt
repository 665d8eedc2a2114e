/*
 * Holds a day's numeric key and label with two mutable Hour references, lo and hi.
 */
package io.rensafen.da

internal class DayRow(val key: Int, val label: String, var lo: Hour, var hi: Hour)
