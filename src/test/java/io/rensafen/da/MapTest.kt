/*
 * Opens the Map tab, finds its WebView, and calls the registered bridge object directly, as the
 * page's script would.
 */
package io.rensafen.da

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 10: the map page with its bridge; a tap selects the spot, an error shows. */
class MapTest : AppTest() {
    /**
     * Depth-first search of the view tree that returns the first WebView found.
     */
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    @Test
    fun mapPageSelectsTheTappedSpotAndShowsErrors() {
        click("Map")
        rule.waitForIdle()
        val web = shadowOf(rule.activity.window.decorView.webView()!!)
        assertEquals("file:///android_asset/map.html", web.lastLoadedUrl)
        val bridge = web.getJavascriptInterface("bridge") as MapBridge
        bridge.pick(39.7, -105.0)
        until { UiState.fc != null }
        // A picked spot is expected to become the coordinates place and to leave centerMap false.
        assertEquals(coordsPlace(39.7, -105.0), UiState.place)
        assertFalse(UiState.centerMap)
        bridge.error("The map library could not be loaded.")
        waitFor("The map library could not be loaded.")
    }
}
