/*
 * Fetches past weather records for a place off the main thread and stores either the records or an
 * error note in UiState.
 */
package io.rensafen.da

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadHistory(p: Place) {
    try {
        val hi = withContext(Dispatchers.IO) { Weather.history(p.lat, p.lon) }
        // A reply for a place the user has since left is dropped, so it cannot overwrite newer
        // data.
        if (UiState.place == p) {
            UiState.history = hi
            UiState.historyNote = ""
        }
    } catch (e: Exception) {
        if (UiState.place == p) {
            UiState.historyError = true
            UiState.historyNote = "Past records not loaded. " + (e.message ?: "")
        }
    }
    // The loading flag is cleared whether or not the place still matches.
    UiState.historyLoading = false
}
