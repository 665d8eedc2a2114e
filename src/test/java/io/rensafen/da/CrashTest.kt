/*
 * Plants a crash record in the "da" preferences and restarts. It checks that the message appears,
 * that Continue clears CrashLog, and that the message stays gone after another restart.
 */
package io.rensafen.da

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 2: the last crash is shown at the next start until Continue clears it. */
class CrashTest : AppTest() {
    @Test
    fun lastCrashIsShownUntilContinue() {
        // As CrashLog's handler leaves it.
        ctx.getSharedPreferences("da", 0).edit().putString("lastCrash", "java.lang.IllegalStateException: boom").commit()
        restart()
        waitFor("IllegalStateException: boom")
        click("Continue")
        assertNull(CrashLog.read(ctx))
        rule.onNodeWithText("boom", substring = true).assertDoesNotExist()
        // A second restart proves the cleared record is not shown again.
        restart()
        rule.onNodeWithText("boom", substring = true).assertDoesNotExist()
    }
}
