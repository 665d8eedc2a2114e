/*
 * Hosts a local map page in a WebView and links it both ways through a JavaScript bridge. Taps on
 * the map come back as a selection in UiState, and the current place is sent to the page to centre
 * it. The page must report ready before any command is sent.
 */
package io.rensafen.da

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope

/** The place on a web map; a tap on the map selects that spot. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun MapScreen(scope: CoroutineScope, modifier: Modifier) {
    val ctx = LocalContext.current
    val mapError = remember { mutableStateOf("") }
    // The page takes commands once it has called ready().
    val page = remember { mutableStateOf<WebView?>(null) }
    // Remembered, so recomposition reuses one WebView and its loaded page.
    val web = remember {
        WebView(ctx).apply {
            settings.javaScriptEnabled = true
            webViewClient = MapErrorClient(mapError)
            // Exposed to the page as the global "bridge"; its three callbacks handle a tap, the
            // ready call and a map error.
            addJavascriptInterface(MapBridge(
                { lat, lon -> UiState.select(ctx, scope, coordsPlace(lat, lon), fromMap = true) },
                { page.value = this; centre(this) },
                { mapError.value = it },
            ), "bridge")
            loadUrl("file:///android_asset/map.html")
        }
    }
    // Centres the map again whenever the chosen place changes, once the page is ready.
    LaunchedEffect(UiState.place) { page.value?.let { centre(it) } }
    Column(modifier.fillMaxSize()) {
        if (mapError.value.isNotEmpty()) Text(mapError.value)
        AndroidView({ web }, Modifier.fillMaxSize())
    }
}

// A selection made on the map itself leaves the view where it is.
private fun centre(web: WebView) {
    val p = UiState.place ?: return
    // The coordinates go into the script text as plain numbers.
    if (UiState.centerMap) web.evaluateJavascript("show(${p.lat}, ${p.lon})", null)
}
