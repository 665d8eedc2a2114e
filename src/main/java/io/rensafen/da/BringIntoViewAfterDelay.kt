package io.rensafen.da

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/** Waits briefly, then scrolls the requester's content into view. */
internal suspend fun bringIntoViewAfterDelay(requester: BringIntoViewRequester) {
    // Waits 400 ms; cancelling the coroutine during the wait skips the scroll.
    delay(400)
    requester.bringIntoView()
}
