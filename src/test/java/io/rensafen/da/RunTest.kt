/*
 * Enters a run and checks its projections. First it is projected to the forecast DA here, then to
 * a typed expected DA, for a naturally aspirated and then a boosted engine. Last, it checks that
 * the inputs and engine settings survive a restart.
 */
package io.rensafen.da

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 12 and 9: a run projected to the air here and to air expected, with the engine's share. */
class RunTest : AppTest(DENVER) {
    @Test
    fun runIsProjectedAndTheEngineSetsTheShare() {
        until { UiState.fc != null }
        click("Tools")
        type("Time, seconds", "10.000")
        type("Speed, mph", "130")
        type("Density altitude from your slip, ft", "0")
        click("Naturally aspirated")
        val here = UiState.fc!!.now.da
        waitFor("Time ${fx(correctRun(10.0, 0.0, here, 1.0, false), 3)} s")
        click("Expecting different air? Enter it")
        type("Density altitude you expect, ft", "3000")
        val whole = correctRun(130.0, 0.0, 3000.0, 1.0, true)
        waitFor("Speed ${fx(whole, 2)} mph")
        click("Boosted")
        type("Peak boost, psi on the gauge", "20")
        // At 20 psi the share is STD_PSI / (STD_PSI + 20), below 1, so the speed loss is smaller
        // than with the whole share.
        val part = correctRun(130.0, 0.0, 3000.0, STD_PSI / (STD_PSI + 20), true)
        waitFor("Speed ${fx(part, 2)} mph")
        assertTrue(130 - part < 130 - whole)
        restart()
        assertEquals(listOf("10.000", "130", "0"), listOf(UiState.runEt, UiState.runMph, UiState.runDa))
        assertEquals(1 to "20", Store.engine(ctx) to Store.boost(ctx))
    }
}
