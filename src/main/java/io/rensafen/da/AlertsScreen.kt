/*
 * Lets the user turn the background alert on or off, set its threshold and send a test
 * notification. The switch writes the choice to UiState and Store and schedules or cancels the
 * alarm in Alerts. The threshold typed here is the limit that Alerts.check compares the forecast
 * against.
 */
package io.rensafen.da

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import io.rensafen.da.ComposableSingletonsMainActivityKt as L

/** The alert switch and threshold, and a test notification. */
@Composable
fun AlertsScreen() {
    val ctx = LocalContext.current
    // The permission result is not used; the switch and the test button go ahead either way.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Android 13 and later ask before an app may notify.
    fun askToNotify() {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            ask.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Switch(UiState.alertsOn, { on ->
            if (on) askToNotify()
            // The new state is shown, then saved, then the alarm is set or cancelled to match.
            UiState.alertsOn = on; Store.setAlertsOn(ctx, on); Alerts.schedule(ctx, on)
        })
        Text(if (UiState.alertsOn) "Alerts on" else "Alerts off")
    }
    NumberField(UiState.threshold, L.alertThresholdLabel) {
        // The raw text stays on screen; only text that parses as a whole number reaches Store, so
        // the saved threshold keeps its last good value while the field holds something like
        // "2,500".
        UiState.threshold = it
        it.trim().toIntOrNull()?.let { v -> Store.setThreshold(ctx, v) }
    }
    Text("Checked about once an hour for the saved place.")
    // The test notification posts at once; any permission prompt is answered after it.
    Button(onClick = { askToNotify(); Alerts.post(ctx, "Density altitude alert", "This is a test notification.") }, content = L.testNotificationText)
}
