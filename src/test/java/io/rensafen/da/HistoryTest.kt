/*
 * Opens History and asks for monthly averages. It checks that all twelve months and the year span
 * are shown with their best and worst DA.
 */
package io.rensafen.da

import java.text.DateFormatSymbols
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 15: each month's average best and worst DA over the years named. */
class HistoryTest : AppTest(DENVER) {
    @Test
    fun monthlyAveragesAreShown() {
        click("History")
        click("Show monthly averages")
        until { UiState.history != null }
        val h = UiState.history!!
        assertEquals(12, h.months.size)
        waitFor("${h.firstYear}–${h.lastYear}")
        val names = DateFormatSymbols(Locale.US).shortMonths
        // it.month indexes shortMonths directly, so months count from 0.
        h.months.forEach { waitFor("${names[it.month]}: best ${n0(it.lo)} ft, worst ${n0(it.hi)} ft") }
    }
}
