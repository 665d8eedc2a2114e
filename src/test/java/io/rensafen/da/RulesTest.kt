/*
 * Unit tests of the DA formulas, station and place lookups, chart probing, day splitting, the run
 * projection and history averaging, with no activity launched. Each test starts the shared weather
 * server and resets UiState. Two tests serve their own JSON through fakeWeather to fix exactly
 * which hours and temperatures Weather parses.
 */
package io.rensafen.da

import androidx.compose.runtime.mutableStateOf
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.WeatherStub

/** The rules the jobs rest on, through the stand-in server or a server of the test's own. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun fresh() { WeatherStub.start(); freshUiState() }

    @Test
    fun airAndPressure() {
        // Sea-level standard air, 15 °C at 1013.25 hPa with a very dry dew point, should give a DA
        // within 20 ft of zero; a wetter dew point raises DA.
        assertEquals(0.0, air(15.0, -80.0, 1013.25).da, 20.0)
        assertTrue(air(30.0, 20.0, 1013.25).da > air(30.0, -20.0, 1013.25).da)
        assertEquals(1013.25, stationFromAltimeter(1013.25, 0.0), 0.01)
        assertEquals(835.0, stationFromAltimeter(1013.25, 1609.0), 2.0)
    }

    @Test
    fun stationsAreTheSixNearestAtTheirNewestReport() {
        val st = Weather.stations(DENVER.lat, DENVER.lon)
        assertEquals(6, st.size)
        assertEquals(6, st.map { it.id }.toSet().size)
        assertEquals(st.sortedBy { it.distKm }, st)
        // Dividing by 3600 and multiplying back drops the minutes, giving the whole hour that the
        // server's newest reports carry.
        val hour = System.currentTimeMillis() / 1000 / 3600 * 3600
        assertTrue(st.all { it.obsTime == hour })
    }

    @Test
    fun placesFallBackFromAnUnknownZip() {
        assertEquals(listOf("Denver, CO 80202"), Weather.places("80202").map { it.name })
        assertEquals(emptyList<Place>(), Weather.places("00000"))
        assertEquals(2, Weather.places("Springfield").size)
    }

    @Test
    fun probeAtClampsToTheEnds() {
        val hours = (0 until 5).map { Hour(it * 3600L, it * 100.0, 12.0) }
        val sel = mutableStateOf(-1)
        var said = ""
        // The cases fit a plot from 46 to 190 px at 36 px per hour. So x 118 gives (118 − 46) / 36
        // = 2, while 0 and 200 lie outside and clamp to the first and last hour.
        for ((x, i) in listOf(0f to 0, 46f to 0, 118f to 2, 190f to 4, 200f to 4)) {
            probeAt(5, sel, { said = it }, hours, 0, x, 200, 46f, 10f)
            assertEquals(i, sel.value)
            assertTrue(said, said.endsWith(": ${n0(i * 100.0)} ft"))
        }
    }

    @Test
    fun dayRowsSplitAtLocalMidnight() {
        val midnight = LocalDateTime.of(2026, 3, 1, 0, 0).toEpochSecond(ZoneOffset.ofHours(-7))
        // Two hours fall before a local midnight at UTC−7 and two after it, so each row holds two
        // hours; lows and highs come out 100 and 300, then 50 and 200.
        val hours = listOf(-2, -1, 0, 1).zip(listOf(100.0, 300.0, 50.0, 200.0)) { h, da -> Hour(midnight + h * 3600, da, 12.0) }
        val rows = dayRows(hours, -7 * 3600)
        assertEquals(listOf("Sat 2/28", "Sun 3/1"), rows.map { it.label })
        assertEquals(listOf(100.0, 300.0, 50.0, 200.0), rows.flatMap { listOf(it.lo.da, it.hi.da) })
    }

    @Test
    fun runProjectionRules() {
        assertEquals(10.0, correctRun(10.0, 0.0, 5000.0, 0.0, false), 1e-9)
        assertTrue(correctRun(10.0, 0.0, 5000.0, 1.0, false) > 10.0)
        assertTrue(correctRun(130.0, 0.0, 5000.0, 1.0, true) < 130.0)
        assertEquals(Math.pow(0.05, 4.255876), densityRatio(200_000.0), 1e-12)
        UiState.boost = "99.5"; assertEquals(99.5, UiState.boostPsi()!!, 0.0)
        for (b in listOf("0", "100", "-3", "psi", "")) { UiState.boost = b; assertNull(UiState.boostPsi()) }
        assertEquals(1.0, engineShare(0, null)!!, 0.0)
        // Engine 1 at boost STD_PSI gives STD_PSI / (STD_PSI + STD_PSI) = 0.5, while engine 1 with
        // no boost gives null.
        assertEquals(0.5, engineShare(1, STD_PSI)!!, 1e-9)
        assertNull(engineShare(1, null))
    }

    /**
     * A minimal reply: hourly times and temperatures, zero dew points, 1000 hPa surface pressure
     * and a UTC−7 offset.
     */
    private fun hourly(times: List<Long>, temps: List<Double>) = JSONObject().put("utc_offset_seconds", -7 * 3600).put("elevation", 1609)
        .put("hourly", JSONObject().put("time", JSONArray(times)).put("temperature_2m", JSONArray(temps))
            .put("dew_point_2m", JSONArray(temps.map { 0.0 })).put("surface_pressure", JSONArray(temps.map { 1000.0 }))).toString()

    @Test
    fun runPastTakesTheRecentServiceUpTo85DaysBack() {
        val asked = ArrayList<String>()
        UiState.place = DENVER
        fakeWeather({ asked += it; hourly(listOf(1_767_225_600L), listOf(10.0)) }) {
            runBlocking { loadRunPast(DENVER, 85, "2025-12-31", 17) }
            runBlocking { loadRunPast(DENVER, 86, "2025-12-31", 17) }
        }
        // 85 days back is answered by the forecast service and 86 days back by the archive.
        assertEquals(listOf("/api.open-meteo.com/v1/forecast", "/archive-api.open-meteo.com/v1/archive"), asked)
        assertEquals(Math.round(air(10.0, 0.0, 1000.0).da).toString(), UiState.runDa)
    }

    @Test
    fun historySplitsDaysAtLocalMidnightAndAveragesMonths() {
        val at = { m: Int, d: Int, h: Int -> LocalDateTime.of(2025, m, d, h, 0).toEpochSecond(ZoneOffset.ofHours(-7)) }
        // January's two days have lows of 10 and 20 °C and highs of 10 and 30 °C, so its lo and hi
        // average those days' DA. The two hours after midnight make up February's only day.
        val times = listOf(at(1, 30, 12), at(1, 31, 22), at(1, 31, 23), at(2, 1, 0), at(2, 1, 1))
        val temps = listOf(10.0, 20.0, 30.0, 0.0, 5.0)
        lateinit var h: History
        fakeWeather({ hourly(times, temps) }) { h = Weather.history(DENVER.lat, DENVER.lon) }
        val da = { t: Double -> air(t, 0.0, 1000.0).da }
        assertEquals(listOf(0, 1), h.months.map { it.month })
        assertEquals((da(10.0) + da(20.0)) / 2, h.months[0].lo, 1e-9)
        assertEquals((da(10.0) + da(30.0)) / 2, h.months[0].hi, 1e-9)
        assertEquals(da(0.0), h.months[1].lo, 1e-9)
        assertEquals(da(5.0), h.months[1].hi, 1e-9)
    }
}
