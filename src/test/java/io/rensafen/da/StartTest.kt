/*
 * Checks the first screen for a kept place and prints every text in the unmerged tree, one per
 * line.
 */
package io.rensafen.da

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

/** Job 1, and the README's start command: the first screen for a kept place, printed. */
class StartTest : AppTest(DENVER) {
    @Test
    fun startsOnThePlaceWithEveryTab() {
        waitFor("Density altitude")
        waitFor("km away")
        // An empty substring matches every node that has any text.
        val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
        println("── First screen ──\n" + texts.joinToString("\n"))
        TAB_NAMES.forEach { rule.onNodeWithText(it).assertExists() }
        click("History")
        rule.onNodeWithText("Show monthly averages").assertExists()
        // History is expected not to show the refresh button.
        rule.onNodeWithText("Refresh now").assertDoesNotExist()
    }
}
