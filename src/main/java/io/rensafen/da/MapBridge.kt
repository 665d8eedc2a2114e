/*
 * Exposes pick, ready and error to WebView JavaScript and reposts each call onto the main thread,
 * because bridge methods run on a background thread.
 */
package io.rensafen.da

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

class MapBridge(
    private val onPick: (Double, Double) -> Unit,
    private val onReady: () -> Unit,
    private val onError: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface fun pick(lat: Double, lon: Double) { main.post { onPick(lat, lon) } }

    @JavascriptInterface fun ready() { main.post { onReady() } }

    @JavascriptInterface fun error(message: String) { main.post { onError(message) } }
}
