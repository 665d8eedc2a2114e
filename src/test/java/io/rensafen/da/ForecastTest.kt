/*
 * Waits for a forecast, then taps the right edge of the DA chart and expects the readout of the
 * last hour in range. It also expects each local day's lowest and highest DA.
 */
package io.rensafen.da

import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import org.junit.Test

/** Job 8: the DA chart reads the tapped hour, and each day shows its low and high. */
class ForecastTest : AppTest(DENVER) {
    @Test
    fun chartReadsAnHourAndDaysShowTheirLowAndHigh() {
        until { UiState.fc != null }
        click("Forecast")
        val fc = UiState.fc!!
        rule.onNodeWithContentDescription("Density altitude chart").performTouchInput { click(centerRight) }
        // A tap at the right edge is expected to select index range - 1.
        val last = fc.hours[UiState.range - 1]
        waitFor("${whenText(last.t, fc.offset)}: ${n0(last.da)} ft")
        fc.hours.groupBy { stamp(it.t, fc.offset).label }.forEach { (day, hours) ->
            waitFor("$day: low ${n0(hours.minOf { it.da })} ft")
            waitFor("high ${n0(hours.maxOf { it.da })} ft")
        }
    }
}
