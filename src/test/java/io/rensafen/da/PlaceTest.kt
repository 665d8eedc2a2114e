/*
 * Drives place search, device position, the airport chooser and refresh through the UI. Searches
 * go to the local weather server, whose places list must answer both Springfields and a Denver
 * ZIP. The position tests grant location permission and plant a last known GPS fix in the shadow
 * LocationManager.
 */
package io.rensafen.da

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 3 to 7: find a place, use my position, DA now, change airport, refresh. */
class PlaceTest : AppTest() {
    private fun find(q: String) { type("Zip code, city, or latitude, longitude", q); click("Find location") }

    @Test
    fun cityWithSeveralMatchesIsChosenAndKept() {
        find("springfield")
        waitFor("Springfield, MO, US")
        rule.onNodeWithText("Springfield, IL, US").assertExists()
        click("Springfield, MO, US")
        waitFor("Density altitude")
        assertEquals("Springfield, MO, US", Store.location(ctx)?.name)
    }

    @Test
    fun zipAndCoordinatesAndAnEmptyField() {
        find("80202")
        waitFor("Denver, CO 80202")
        find("35.1, -106.6")
        waitFor("35.1000, -106.6000")
        // A blank query is expected to bring a prompt rather than a search.
        find(" ")
        waitFor("Type a zip code")
    }

    /** Location permitted, with a GPS fix `ageMs` old as the last known one. */
    private fun lastFix(ageMs: Long): LocationManager {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // Coordinates are expected back as four decimals, which the position tests wait for.
            latitude = 39.78; longitude = -89.65; time = System.currentTimeMillis() - ageMs
        })
        return lm
    }

    @Test
    fun myPositionIsSelected() {
        lastFix(0)
        click("Use my position")
        waitFor("39.7800, -89.6500")
    }

    @Test
    fun aStaleFixWithNoNewOneIsUsedAndTheRequestEnds() {
        val lm = lastFix(3_600_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)) // stale by the shadow's clock too
        click("Use my position")
        // Advancing the Compose clock 16 s should end the wait for a fresh fix. The hour-old fix
        // is then shown, and no location request may stay registered with GPS or network.
        rule.mainClock.advanceTimeBy(16_000)
        waitFor("39.7800, -89.6500")
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        assertEquals(emptyList<Any>(), providers.flatMap { shadowOf(lm).getLocationRequests(it) })
    }

    @Test
    fun airNowAirportChangeAndRefresh() {
        find("Denver")
        until { UiState.fc != null && UiState.stations.isNotEmpty() }
        waitFor("Density altitude ${n0(UiState.fc!!.now.da)} ft")
        val first = UiState.observed()!!
        waitFor("Density altitude ${n0(first.da)} ft")
        click("Change airport")
        // Index 3 needs at least four stations; the server's airports are expected to give six
        // near Denver.
        val other = UiState.stations[3]
        click("${other.id} ${other.name}, ${n0(other.distKm)} km")
        waitFor("${other.id} ${other.name}, ${n0(other.distKm)} km away")
        assertNotEquals(first, UiState.observed())
        waitFor("Density altitude ${n0(UiState.observed()!!.da)} ft")
        // Clearing fc on the UI thread lets the wait below see that Refresh now loaded a new
        // forecast.
        rule.runOnUiThread { UiState.fc = null }
        click("Refresh now")
        until { UiState.fc != null }
    }
}
