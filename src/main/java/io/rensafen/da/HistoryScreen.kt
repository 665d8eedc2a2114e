/*
 * Shows, for the chosen place, each month's averaged lowest and highest DA as loaded into
 * UiState.history by loadHistory. The button clears the loading flags and the note before starting
 * the load. The load runs in the scope from AppScreen, so the result still lands after a tab
 * switch.
 */
package io.rensafen.da

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.rensafen.da.ComposableSingletonsMainActivityKt as L
import java.text.DateFormatSymbols
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Each month's average best and worst DA over the last full years. */
@Composable
fun HistoryScreen(scope: CoroutineScope) {
    val place = UiState.place
    if (place == null) { Text("Choose a place first."); return }
    Button(onClick = {
        UiState.historyLoading = true; UiState.historyError = false; UiState.historyNote = ""
        scope.launch { loadHistory(place) }
    }, content = L.monthlyAveragesText)
    if (UiState.historyLoading) Text("Loading past records…")
    if (UiState.historyNote.isNotEmpty()) Text(UiState.historyNote)
    val h = UiState.history ?: return
    Text("${place.name}, ${h.firstYear}–${h.lastYear}", style = MaterialTheme.typography.titleMedium)
    // shortMonths is indexed from 0 for January, so m.month runs from 0 to 11; the names are US
    // English whatever the device locale.
    val months = DateFormatSymbols(Locale.US).shortMonths
    h.months.forEach { m -> Text("${months[m.month]}: best ${n0(m.lo)} ft, worst ${n0(m.hi)} ft") }
}
