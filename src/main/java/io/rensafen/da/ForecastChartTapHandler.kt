/*
 * Builds a pointer handler that sends each tap on the forecast chart to probeAt, with the tap's x,
 * the chart's pixel width and its left and right margins converted to pixels.
 */
package io.rensafen.da

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun forecastChartTapHandler(n: Int, selected: MutableState<Int>, onProbe: (String) -> Unit, hours: List<Hour>, hourOffset: Int): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { pos -> probeAt(n, selected, onProbe, hours, hourOffset, pos.x, size.width, CHART_LEFT.toPx(), CHART_RIGHT.toPx()) }
}
