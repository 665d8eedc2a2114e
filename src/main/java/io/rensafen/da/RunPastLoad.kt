/*
 * Fetches weather for one past hour at a place off the main thread and stores in UiState either
 * the record, its rounded da value and a source label, or an error note.
 */
package io.rensafen.da

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRunPast(p: Place, ageDays: Long, date: String, wantHour: Int) {
    try {
        val r = withContext(Dispatchers.IO) {
            // For dates up to 85 days old, pastHour is tried with true first and retried with
            // false if it throws; older dates go straight to false.
            if (ageDays <= 85) {
                try {
                    Weather.pastHour(p.lat, p.lon, date, wantHour, true)
                } catch (e: Exception) {
                    Weather.pastHour(p.lat, p.lon, date, wantHour, false)
                }
            } else {
                Weather.pastHour(p.lat, p.lon, date, wantHour, false)
            }
        }
        // The target is the run place if set, else the current place; results for any other place
        // are discarded.
        if ((UiState.runPlace ?: UiState.place) == p) {
            UiState.past = r
            UiState.pastNote = ""
            // Rounds to the nearest whole number, e.g. 1234.6 shows as "1235".
            UiState.runDa = Math.round(r.air.da).toString()
            UiState.runDaSource = "found for " + stamp(r.t, r.offset).label + " " + stamp(r.t, r.offset).hr
        }
    } catch (e: Exception) {
        if ((UiState.runPlace ?: UiState.place) == p) {
            UiState.pastError = true
            UiState.pastNote = "No record found for that hour. " + (e.message ?: "")
        }
    }
    UiState.pastLoading = false
}
