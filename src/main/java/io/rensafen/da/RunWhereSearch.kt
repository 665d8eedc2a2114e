/*
 * Searches for a run location off the main thread, then acts on the hit count: writes a note, sets
 * the run place, or lists matches to choose from.
 */
package io.rensafen.da

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runWhereSearch(q: String, changingWhere: MutableState<Boolean>) {
    try {
        val hits = withContext(Dispatchers.IO) { Weather.places(q) }
        when {
            hits.isEmpty() -> UiState.runWhereNote = "Nothing found. Try a nearby city or a zip code."
            // A single hit is taken without asking, through setRunPlace with the changingWhere
            // flag.
            hits.size == 1 -> {
                setRunPlace(changingWhere, hits[0])
            }
            else -> {
                UiState.runMatches = hits
                UiState.runWhereNote = "Choose one:"
            }
        }
    } catch (e: Exception) {
        // Any thrown Exception becomes a note, followed by its message when there is one.
        UiState.runWhereNote = "Search failed. " + (e.message ?: "")
    }
}
