package io.rensafen.da

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared screen state — UI-only, one copy for the whole app.
 *
 * Location changes go through select(), which then calls load(), so there is
 * exactly one writer of the current location.
 */
object UiState {
    // ── Weather ──
    var place by mutableStateOf<Place?>(null)
    var fc by mutableStateOf<Forecast?>(null)
    var fcError by mutableStateOf("")
    var loadingFc by mutableStateOf(false)

    var stations by mutableStateOf<List<Station>>(emptyList())
    var pick by mutableStateOf(0)            // index into stations
    var stError by mutableStateOf("")
    var loadingSt by mutableStateOf(false)

    // ── Shared control fields ──
    var matches by mutableStateOf<List<Place>>(emptyList())
    var message by mutableStateOf("")
    var boost by mutableStateOf("34")
    var range by mutableStateOf(48)
    var alertsOn by mutableStateOf(false)
    var threshold by mutableStateOf("0")
    // whether the map should center on the selected place; off when the
    // selection came from the map itself
    var centerMap by mutableStateOf(true)

    var tab by mutableStateOf(0)

    // ── Tools ──
    var saved by mutableStateOf<List<Place>>(emptyList())
    var past by mutableStateOf<PastAir?>(null)
    var pastNote by mutableStateOf("")
    var pastError by mutableStateOf(false)
    var pastLoading by mutableStateOf(false)

    // Run calculator — survives tab switches by living here
    var runEt by mutableStateOf("")
    var runMph by mutableStateOf("")
    var runDa by mutableStateOf("")
    var targetDa by mutableStateOf("")
    var runDaSource by mutableStateOf("")
    var runPlace by mutableStateOf<Place?>(null)   // the calculator's own place
    var runMatches by mutableStateOf<List<Place>>(emptyList())
    var runWhereNote by mutableStateOf("")
    var runYear by mutableStateOf(Calendar.getInstance().get(Calendar.YEAR))
    /**
     * Calendar.MONTH is zero-based, so January is 0.
     */
    var runMonth by mutableStateOf(Calendar.getInstance().get(Calendar.MONTH))
    var runDay by mutableStateOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
    var runHour by mutableStateOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))

    // ── History ──
    var engine by mutableStateOf(1)
    var history by mutableStateOf<History?>(null)
    var historyNote by mutableStateOf("")
    var historyError by mutableStateOf(false)
    var historyLoading by mutableStateOf(false)

    /** Every location change funnels here — the single writer. */
    fun select(ctx: Context, scope: CoroutineScope, p: Place, fromMap: Boolean = false) {
        centerMap = !fromMap
        place = p; matches = emptyList(); message = ""
        // Cleared so data for the previous place is never shown under the new one.
        fc = null; stations = emptyList(); pick = 0
        fcError = ""; stError = ""
        history = null; historyNote = ""; historyError = false
        Store.saveLocation(ctx, p)
        Store.resetAlertMemory(ctx)
        load(scope)
    }

    /** Air at the picked station: its temperature and dew point, with station
     *  pressure from its altimeter setting at the forecast elevation (or the
     *  station's own elevation while there is no forecast). */
    fun observed(): Air? {
        // Empty list or an out-of-range pick gives no air.
        val st = stations.getOrNull(pick) ?: return null
        // Prefers the forecast elevation, then the station's, then 0.0 when neither is known.
        val elev = fc?.elevM ?: st.elevM ?: 0.0
        return air(st.tempC, st.dewpC, stationFromAltimeter(st.altimHpa, elev))
    }

    // Bumped by each load(); a response only updates the screen while its
    // generation is still the current one.
    private var generation = 0

    /** Fetch the forecast and the station list, independently — one failing
     *  must not hide the other. */
    fun load(scope: CoroutineScope) {
        val p = place ?: return
        // Each call claims a new generation, so a response from an earlier place that arrives late
        // is dropped instead of overwriting the current one.
        val gen = ++generation
        loadingFc = true
        loadingSt = true
        scope.launch {
            try {
                val f = withContext(Dispatchers.IO) { Weather.forecast(p.lat, p.lon) }
                if (gen == generation) { fc = f; fcError = "" }
            } catch (e: Exception) {
                if (gen == generation) { fc = null; fcError = e.message ?: "Unknown error." }
            }
            // Only the current generation clears the spinner, so an older request finishing first
            // cannot hide a newer load still in flight.
            if (gen == generation) loadingFc = false
        }
        scope.launch {
            try {
                // Read before the fetch; after select() the list is already empty, so this is null
                // and the first station is picked.
                val from = stations.getOrNull(pick)?.id  // keep the same station picked if still listed
                val st = withContext(Dispatchers.IO) { Weather.stations(p.lat, p.lon) }
                if (gen == generation) {
                    stations = st
                    // If the old station is no longer listed, indexOfFirst gives -1, which becomes
                    // 0.
                    pick = st.indexOfFirst { it.id == from }.coerceAtLeast(0)
                    stError = ""
                }
            } catch (e: Exception) {
                if (gen == generation) { stations = emptyList(); stError = e.message ?: "Unknown error." }
            }
            if (gen == generation) loadingSt = false
        }
    }

    /**
     * Null for blank, non-numeric, zero, negative or 100 and above; "34" gives 34.0, "0" gives
     * null.
     */
    fun boostPsi(): Double? =
        boost.trim().toDoubleOrNull()?.takeIf { it > 0 && it < 100 }
}
