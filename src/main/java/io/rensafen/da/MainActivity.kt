/*
 * Starts the app. onCreate copies every saved setting from Store into UiState, starts the first
 * load, and sets up a scaffold whose content AppScreen picks by UiState.tab. The tab names, their
 * dots and the screen switch share one index order, so Map must stay at 2. LastCrash sits over the
 * scaffold and shows any report CrashLog kept from the last run.
 */
package io.rensafen.da

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before anything else here, so a failure later in start-up is recorded too.
        CrashLog.install(this)
        // UiState is filled before setContent, so the first frame already shows the saved values.
        UiState.place = Store.location(this)
        UiState.saved = Store.saved(this)
        UiState.runEt = Store.runText(this, "runEt")
        UiState.runMph = Store.runText(this, "runMph")
        UiState.runDa = Store.runText(this, "runDa")
        UiState.runDaSource = Store.runText(this, "runSrc")
        UiState.runPlace = Store.runPlace(this)
        // Saved as year, month, day and hour; the month counts from 0, as the date picker gives
        // it.
        Store.runWhen(this)?.let { (y, m, d, h) ->
            UiState.runYear = y; UiState.runMonth = m; UiState.runDay = d; UiState.runHour = h
        }
        UiState.engine = Store.engine(this)
        UiState.boost = Store.boost(this)
        UiState.alertsOn = Store.alertsOn(this)
        // Kept as text, since the threshold field edits a string.
        UiState.threshold = Store.threshold(this).toString()
        // Starts loading for the restored place in the activity's lifecycle scope.
        UiState.load(lifecycleScope)
        setContent {
            MaterialTheme {
                Scaffold(bottomBar = ComposableSingletonsMainActivityKt.bottomBar, content = ComposableSingletonsMainActivityKt.screenContent)
                LastCrash()
            }
        }
    }
}

/**
 * The position of each name is the tab index that AppScreen switches on.
 */
val TAB_NAMES = listOf("Now", "Forecast", "Map", "Tools", "History", "Alerts")

// One plain dot a tab, each its own colour.
private val TAB_COLORS = listOf(0xFF1565C0, 0xFF2E7D32, 0xFF6A1B9A, 0xFFEF6C00, 0xFF00838F, 0xFFC62828)

@Composable
fun TabIcon(index: Int) {
    // index must be below six, the number of colours given.
    Canvas(Modifier.size(20.dp)) { drawCircle(Color(TAB_COLORS[index])) }
}

/** The screen of the current tab; every screen but the map scrolls. */
@Composable
fun AppScreen(modifier: Modifier) {
    // Outlives the tabs, so a load started on one screen finishes after a switch.
    val scope = rememberCoroutineScope()
    // The map is kept out of the scrolling column, where an unbounded height would leave
    // fillMaxSize nothing to fill.
    if (UiState.tab == 2) MapScreen(scope, modifier)
    else Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tab 5, and any index not listed, falls to the alerts screen.
        when (UiState.tab) {
            0 -> NowScreen(scope)
            1 -> ForecastScreen()
            3 -> ToolsScreen(scope)
            4 -> HistoryScreen(scope)
            else -> AlertsScreen()
        }
    }
}

/** The crash saved by CrashLog at the last run, shown once. */
@Composable
private fun LastCrash() {
    val ctx = LocalContext.current
    // Read once; closing the dialog sets it to null, so it stays gone.
    var text by remember { mutableStateOf(CrashLog.read(ctx)) }
    text?.let {
        // A tap outside does nothing; only Continue closes the dialog, and it clears the log so
        // the report is not shown again at the next launch.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("The app stopped last time") },
            text = { Text(it) },
            confirmButton = { Button(onClick = { CrashLog.clear(ctx); text = null }, content = ComposableSingletonsMainActivityKt.continueText) },
        )
    }
}
