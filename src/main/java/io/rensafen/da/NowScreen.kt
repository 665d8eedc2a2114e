/*
 * Lets the user pick a place by search, typed coordinates, device position or a saved entry. It
 * then shows the place's air twice: from the forecast's current hour and from a chosen nearby
 * airport report. Every choice goes through UiState.select. Messages, matches, loading flags and
 * errors all live in UiState, and this screen reads them to decide what to show.
 */
package io.rensafen.da

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.rensafen.da.ComposableSingletonsMainActivityKt as L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Finding the place, and its air now from the forecast and from the nearest airports. */
@Composable
fun NowScreen(scope: CoroutineScope) {
    val ctx = LocalContext.current
    var query by remember { mutableStateOf("") }
    var choosing by remember { mutableStateOf(false) }
    // Runs in the shared scope; a missing position fix leaves a message instead of a place.
    fun usePosition() = scope.launch {
        val loc = currentLocation(ctx)
        if (loc == null) UiState.message = "No position fix is available."
        else UiState.select(ctx, scope, coordsPlace(loc.latitude, loc.longitude))
    }
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Either the fine or the coarse permission being granted is enough to go on.
        if (true in it.values) usePosition() else UiState.message = "Location permission was refused."
    }
    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = L.locationQueryLabel, singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { find(ctx, scope, query) }, content = L.findLocationText)
        Button(onClick = {
            if (hasLocationPermission(ctx)) usePosition()
            else askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }, content = L.useMyPositionText)
    }
    if (UiState.message.isNotEmpty()) Text(UiState.message)
    // Shown after a search with several hits; a tap selects one of them.
    UiState.matches.forEach { p -> TextButton(onClick = { UiState.select(ctx, scope, p) }) { Text(p.name) } }
    SavedPlaces(scope)
    val place = UiState.place ?: return
    Text(place.name, style = MaterialTheme.typography.titleLarge)
    Text("Forecast air now", style = MaterialTheme.typography.titleMedium)
    if (UiState.loadingFc) Text("Loading the forecast…")
    if (UiState.fcError.isNotEmpty()) Text(UiState.fcError)
    UiState.fc?.let { AirLines(it.now) }
    Text("Airport report", style = MaterialTheme.typography.titleMedium)
    if (UiState.loadingSt) Text("Loading airport reports…")
    if (UiState.stError.isNotEmpty()) Text(UiState.stError)
    else if (!UiState.loadingSt && UiState.stations.isEmpty()) Text("No airport reports nearby.")
    // getOrNull gives nothing when pick points past the list, for instance after fewer stations
    // load.
    UiState.stations.getOrNull(UiState.pick)?.let { st ->
        Text("${st.id} ${st.name}, ${n0(st.distKm)} km away" +
            (st.obsTime?.let { ", reported ${whenText(it, UiState.fc?.offset ?: 0)}" } ?: ""))
        UiState.observed()?.let { AirLines(it) }
        Button(onClick = { choosing = !choosing }, content = L.changeAirportText)
        // The tapped entry's index becomes pick, so the report above switches at once.
        if (choosing) UiState.stations.forEachIndexed { i, s ->
            TextButton(onClick = { UiState.pick = i; choosing = false }) { Text("${s.id} ${s.name}, ${n0(s.distKm)} km") }
        }
    }
    // Loads the current place again in the screen's scope.
    Button(onClick = { UiState.load(scope) }, content = L.refreshNowText)
}

/** "lat, lon" is taken as it is; anything else goes to the place search. */
private fun find(ctx: Context, scope: CoroutineScope, text: String) {
    val q = text.trim()
    // Each comma-separated part is parsed as a number; a part that fails becomes null.
    val ll = q.split(",").map { it.trim().toDoubleOrNull() }
    when {
        q.isEmpty() -> UiState.message = "Type a zip code, a city, or latitude, longitude."
        // Exactly two numbers mean coordinates: "39.7, -105" becomes a place at once, while
        // "Denver, CO" or "80202" go to the search.
        ll.size == 2 && null !in ll -> UiState.select(ctx, scope, coordsPlace(ll[0]!!, ll[1]!!))
        else -> scope.launch {
            try {
                // The search runs on the IO pool; the results come back on the launching
                // dispatcher before UiState is touched.
                val hits = withContext(Dispatchers.IO) { foundPlaces(q) }
                // One hit is taken at once; several are listed for the user to choose from.
                when (hits.size) {
                    0 -> UiState.message = "Nothing found for \"$q\"."
                    1 -> UiState.select(ctx, scope, hits[0])
                    else -> { UiState.matches = hits; UiState.message = "Choose one:" }
                }
            } catch (e: Exception) {
                // The exception's message is appended, or nothing if it has none.
                UiState.message = "Search failed. " + (e.message ?: "")
            }
        }
    }
}

/** The figures of one reading of the air. */
@Composable
fun AirLines(a: Air) {
    Text("Density altitude ${n0(a.da)} ft", style = MaterialTheme.typography.headlineSmall)
    Text("Dry-air DA ${n0(a.dryDa)} ft, pressure altitude ${n0(a.pressureAlt)} ft")
    Text("${fx(a.tempF, 0)} °F, dew point ${fx(a.dewF, 0)} °F, humidity ${fx(a.rh, 0)} %")
    Text("Pressure ${fx(a.inHg, 2)} inHg, ${fx(a.pPsi, 2)} psi")
    Text("Air density ${fx(a.densityLb, 4)} lb/ft³, ${fx(a.relDensity, 1)} % of standard")
    Text("Horsepower ${fx(a.relHp, 1)} %, SAE correction ${fx(a.sae, 3)}, water ${fx(a.grains, 0)} gr/lb")
}
