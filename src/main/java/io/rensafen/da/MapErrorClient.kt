/*
 * Reports web page load failures as a message in a Compose state that the map screen can show.
 */
package io.rensafen.da

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class MapErrorClient(private val mapError: MutableState<String>) : WebViewClient() {
    override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
        // Only failures of the main page count; errors from sub-resources, and calls with a null
        // request, are ignored.
        if (request != null && request.isForMainFrame) {
            // A missing error description reads as "unknown" in the message.
            mapError.value = "The map page failed to open (" + (error?.description ?: "unknown") + ")."
        }
    }
}
