/*
 * Saves places through the save dialog and checks the list kept in Store. One place is chosen, one
 * removed, and the result must survive a restart.
 */
package io.rensafen.da

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 11: places saved under a name, chosen, removed, and kept across starts. */
class SavedTest : AppTest(DENVER) {
    private fun save(name: String, button: String = "Save") {
        click("Save this location")
        type("Name", name)
        click(button)
    }

    @Test
    fun savedPlacesAreChosenRemovedAndKept() {
        // A blank name and a cancelled dialog must save nothing, as the two-item list below
        // confirms.
        save(" ")
        save("Nothing", "Cancel")
        save("Track")
        save("Home")
        assertEquals(listOf("Track", "Home"), Store.saved(ctx).map { it.name })
        click("Home")
        assertEquals("Home", UiState.place?.name)
        // The first Remove button belongs to Track, the first saved.
        rule.onAllNodesWithText("Remove")[0].performClick()
        restart()
        waitFor("Home")
        rule.onNodeWithText("Track").assertDoesNotExist()
        assertEquals(listOf("Home"), Store.saved(ctx).map { it.name })
    }
}
