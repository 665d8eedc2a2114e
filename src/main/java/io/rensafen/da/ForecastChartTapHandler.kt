package io.rensafen.da

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp

internal fun forecastChartTapHandler(n: Int, selected: MutableState<Int>, onProbe: (String) -> Unit, hours: List<Hour>, hourOffset: Int): PointerInputEventHandler = PointerInputEventHandler {
    // Tap x and width are in pixels, so the dp lengths are converted with this scope's density
    // first.
    detectTapGestures { pos -> probeAt(n, selected, onProbe, hours, hourOffset, pos.x, size.width, 46.dp.toPx(), 10.dp.toPx()) }
}
