/*
 * Projects a drag run's time and speed from the air it was run in to other air. The user enters
 * the time, the speed and the slip DA, may look up the air of the run's date, hour and place, and
 * picks the engine type. The target is either a typed DA or the forecast's air now. engineShare
 * scales the change in air for a boosted engine, and correctRun projects each figure. Run fields
 * and engine settings are saved to Store as they change.
 */
package io.rensafen.da

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.rensafen.da.ComposableSingletonsMainActivityKt as L
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Index 0 must stay the naturally aspirated one, since engineShare treats engine 0 that way.
 */
val ENGINES = listOf("Naturally aspirated", "Boosted")

/**
 * How much of a change in air the engine feels. A naturally aspirated engine breathes the air as
 * it is: share 1. A boosted one is held to a gauge boost above the air, so its manifold pressure
 * is the air's (taken as standard, STD_PSI) plus that boost, and the air's change is only
 * STD_PSI / (STD_PSI + boost) of it. Null while a boosted engine has no readable boost.
 */
fun engineShare(engine: Int, boostPsi: Double?): Double? =
    if (engine == 0) 1.0 else boostPsi?.let { STD_PSI / (STD_PSI + it) }

/** The run calculator: a run at its slip's air, projected to the air here now or to air entered. */
@Composable
fun ToolsScreen(scope: CoroutineScope) {
    val ctx = LocalContext.current
    // Starts open when a target is already typed, so the field comes back after a tab switch.
    var expecting by remember { mutableStateOf(UiState.targetDa.isNotEmpty()) }
    val changingWhere = remember { mutableStateOf(false) }
    // Every run field is kept as it changes, whoever changed it.
    LaunchedEffect(UiState.runEt, UiState.runMph, UiState.runDa, UiState.runDaSource, UiState.runPlace) {
        // Runs on entry and after any of the five keys changes, including values set by the air
        // lookup.
        Store.saveRun(ctx, UiState.runEt, UiState.runMph, UiState.runDa, UiState.runDaSource, UiState.runPlace)
    }
    NumberField(UiState.runEt, L.timeLabel) { UiState.runEt = it }
    NumberField(UiState.runMph, L.speedLabel) { UiState.runMph = it }
    // A typed slip DA drops the label of the looked-up air, which no longer matches it.
    NumberField(UiState.runDa, L.slipDensityAltitudeLabel) { UiState.runDa = it; UiState.runDaSource = "" }
    if (UiState.runDaSource.isNotEmpty()) Text("Slip air ${UiState.runDaSource}")
    RunPast(scope, changingWhere)

    Text("Engine", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        ENGINES.forEachIndexed { i, name ->
            FilterChip(UiState.engine == i, { UiState.engine = i; Store.setEngine(ctx, i) }, { Text(name) })
        }
    }
    // Boost is saved as typed; UiState.boostPsi reads it as a number.
    if (UiState.engine != 0) NumberField(UiState.boost, L.peakBoostLabel) { UiState.boost = it; Store.setBoost(ctx, it) }

    if (expecting) NumberField(UiState.targetDa, L.expectedDensityAltitudeLabel) { UiState.targetDa = it }
    else Button(onClick = { expecting = true }, content = L.enterExpectedAirText)
    // A typed target wins; otherwise the forecast's air now is used, which is null until it loads.
    val target = if (expecting) UiState.targetDa.trim().toDoubleOrNull() else UiState.fc?.now?.da
    val runDa = UiState.runDa.trim().toDoubleOrNull()
    // A boost equal to STD_PSI halves the change, since STD_PSI / (2 × STD_PSI) = 0.5; a boost
    // that cannot be read leaves share null, and the user is asked for it below.
    val share = engineShare(UiState.engine, UiState.boostPsi())
    val et = UiState.runEt.trim().toDoubleOrNull()
    val mph = UiState.runMph.trim().toDoubleOrNull()
    Text("Projected run", style = MaterialTheme.typography.titleMedium)
    // The checks run in order, so only the first missing input is asked for.
    when {
        et == null && mph == null -> Text("Enter the run's time or speed.")
        runDa == null -> Text("Enter the density altitude from your slip.")
        share == null -> Text("Enter the peak boost.")
        target == null -> Text(if (expecting) "Enter the density altitude you expect." else "Waiting for the air here now.")
        else -> {
            Text("At ${n0(target)} ft:")
            // The last argument tells correctRun whether the figure is a speed; the bracket shows
            // the change from the slip's figure.
            et?.let { val v = correctRun(it, runDa, target, share, false); Text("Time ${fx(v, 3)} s (${fx(v - it, 3)})") }
            mph?.let { val v = correctRun(it, runDa, target, share, true); Text("Speed ${fx(v, 2)} mph (${fx(v - it, 2)})") }
        }
    }
}

/** The date and hour of the run, its place, and the air found for them. */
@Composable
private fun RunPast(scope: CoroutineScope, changingWhere: MutableState<Boolean>) {
    val ctx = LocalContext.current
    var query by remember { mutableStateOf("") }
    fun keepWhen() = Store.setRunWhen(ctx, UiState.runYear, UiState.runMonth, UiState.runDay, UiState.runHour)
    // runMonth counts from 0, as DatePickerDialog does, so 1 is added for the label.
    val date = String.format(Locale.US, "%04d-%02d-%02d", UiState.runYear, UiState.runMonth + 1, UiState.runDay)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = {
            DatePickerDialog(ctx, { _, y, m, d -> UiState.runYear = y; UiState.runMonth = m; UiState.runDay = d; keepWhen() },
                UiState.runYear, UiState.runMonth, UiState.runDay).show()
        }) { Text("Run date $date") }
        // Only the hour is kept and the picked minute is dropped; stamp at offset 0 formats hour ×
        // 3600 seconds as that hour of the day.
        TextButton(onClick = {
            TimePickerDialog(ctx, { _, h, _ -> UiState.runHour = h; keepWhen() }, UiState.runHour, 0, false).show()
        }) { Text("Hour ${stamp(UiState.runHour * 3600L, 0).hr}") }
    }
    // The run's own place wins; without one, the current place is used.
    val where = UiState.runPlace ?: UiState.place
    Text("Run place: " + (where?.name ?: "none chosen"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Days back are the milliseconds from the run date's midnight, in device time, to now,
        // divided by a day's length and cut down. Example: a run yesterday looked up at 15:00
        // today gives 39 hours, so 1.
        Button(onClick = {
            val p = where ?: return@Button
            val day = Calendar.getInstance().apply { set(UiState.runYear, UiState.runMonth, UiState.runDay, 0, 0, 0) }
            UiState.pastLoading = true; UiState.pastError = false; UiState.pastNote = ""
            scope.launch { loadRunPast(p, (System.currentTimeMillis() - day.timeInMillis) / 86_400_000, date, UiState.runHour) }
        }, content = L.findAirText)
        TextButton(onClick = { changingWhere.value = !changingWhere.value }, content = L.projectElsewhereText)
    }
    if (UiState.pastLoading) Text("Looking up the air of that hour…")
    if (UiState.pastNote.isNotEmpty()) Text(UiState.pastNote)
    if (changingWhere.value) {
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = L.zipOrCityLabel, singleLine = true)
        Button(onClick = { scope.launch { runWhereSearch(query, changingWhere) } }, content = L.findText)
    }
    if (UiState.runWhereNote.isNotEmpty()) Text(UiState.runWhereNote)
    // Lists UiState.runMatches; a tap makes that match the run's place.
    UiState.runMatches.forEach { p -> TextButton(onClick = { setRunPlace(changingWhere, p) }) { Text(p.name) } }
}

/** Makes the place the run's own; the tools screen keeps it with Store.saveRun. */
fun setRunPlace(changingWhere: MutableState<Boolean>, place: Place) {
    UiState.runPlace = place
    // Closes the search and clears its matches and note, so the next search starts clean.
    changingWhere.value = false
    UiState.runMatches = emptyList()
    UiState.runWhereNote = ""
}

/** A number field that brings itself into view above the keyboard when focused. */
@Composable
fun NumberField(value: String, label: @Composable () -> Unit, onChange: (String) -> Unit) {
    // The requester ties this field to the scroll that holds it; on focus, bringIntoViewAfterDelay
    // is launched in this field's own scope to make the move.
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // The keyboard is numeric, but the value stays a string that callers parse, so half-typed
    // input such as "-" is kept as typed.
    OutlinedTextField(
        value, onChange,
        Modifier.fillMaxWidth().bringIntoViewRequester(requester)
            .onFocusEvent { if (it.isFocused) scope.launch { bringIntoViewAfterDelay(requester) } },
        label = label, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}
