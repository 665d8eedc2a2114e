/*
 * Sets a run date and hour through the platform pickers, reached with ShadowDialog, then asks for
 * the past air. It checks the slip DA, the stored run time and a chosen run place. A negative
 * daysBack gives a future date.
 */
package io.rensafen.da

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Jobs 13 and 14: the air of a past run's date and hour, and the run's own place. */
class RunPastTest : AppTest(DENVER) {
    private fun runAt(daysBack: Int, hour: Int) {
        // Calendar months start at 0, as DatePickerDialog.updateDate expects, so the values pass
        // straight through.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysBack) }
        click("Run date", substring = true)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        click("Hour", substring = true)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(hour, 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        click("Find the air")
    }

    @Test
    fun pastHourFillsTheSlip() {
        click("Tools")
        runAt(10, 14)
        waitFor("Slip air found for")
        assertEquals(Math.round(UiState.past!!.air.da).toString(), UiState.runDa)
        assertEquals(14, stamp(UiState.past!!.t, UiState.past!!.offset).hour)
        // Index 3 of Store.runWhen is expected to hold the hour.
        assertEquals(14, Store.runWhen(ctx)!![3])
    }

    @Test
    fun hourStillToComeHasNoRecord() {
        click("Tools")
        // Thirty days ahead has no record, and the slip DA is expected to stay empty.
        runAt(-30, 9)
        waitFor("No record found for that hour.")
        assertEquals("", UiState.runDa)
    }

    @Test
    fun runPlaceFromASearchIsUsedAndKept() {
        click("Tools")
        click("Project for a different place")
        type("Zip code or city", "Bakers")
        click("Find")
        waitFor("Run place: Bakersfield, CA, US")
        runAt(3, 12)
        waitFor("Slip air found for")
        // The past air is expected to carry the run place's elevation, not the current place's.
        assertEquals(123.0, UiState.past!!.elevM, 0.0)
        restart()
        assertEquals("Bakersfield, CA, US", UiState.runPlace?.name)
    }
}
