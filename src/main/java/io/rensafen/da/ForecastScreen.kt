/*
 * Draws the hourly forecast held in UiState.fc as a line chart over a chosen number of hours, lets
 * a tap read one hour, and lists each local day's lowest and highest hour below the chart. The
 * chips set UiState.range. The chart scales between the lowest and highest DA of the hours shown,
 * while the day list always uses every forecast hour. probeAt turns a tap's x into an hour index
 * and writes the readout through a callback.
 */
package io.rensafen.da

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Chart spans in hours; a span longer than the forecast shows all of it.
 */
private val RANGES = listOf(12, 24, 48, 72, 168)

// Room beside the plot: the scale's labels on the left, a margin on the right. Taps read the same.
internal val CHART_LEFT = 46.dp
internal val CHART_RIGHT = 10.dp

/** DA over the next hours as a chart that reads an hour on a tap, then each day's low and high. */
@Composable
fun ForecastScreen() {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        RANGES.forEach { h -> FilterChip(UiState.range == h, { UiState.range = h }, { Text("$h h") }) }
    }
    val fc = UiState.fc
    if (fc == null || fc.hours.isEmpty()) {
        Text(if (UiState.loadingFc) "Loading the forecast…" else UiState.fcError.ifEmpty { "No forecast to show." })
        return
    }
    val n = minOf(UiState.range, fc.hours.size)
    val shown = fc.hours.take(n)
    val lo = shown.minOf { it.da }
    val hi = shown.maxOf { it.da }
    // -1 means no hour is marked.
    val selected = remember { mutableStateOf(-1) }
    var probe by remember { mutableStateOf("Tap the chart to read an hour.") }
    val measurer = rememberTextMeasurer()
    val line = MaterialTheme.colorScheme.primary
    Text(probe)
    // Keyed on n and fc, so the tap handler is rebuilt when the span or the forecast changes.
    Canvas(Modifier.fillMaxWidth().height(200.dp).semantics { contentDescription = "Density altitude chart" }.pointerInput(n, fc, forecastChartTapHandler(n, selected, { probe = it }, fc.hours, 0))) {
        val left = CHART_LEFT.toPx()
        val plot = size.width - left - CHART_RIGHT.toPx()
        val top = 10.dp.toPx()
        val tall = size.height - 2 * top
        // With fewer than two hours, every point sits on the left edge.
        fun x(i: Int) = left + if (n < 2) 0f else plot * i / (n - 1)
        // Maps hi to the top and lo to the bottom. Example: lo 1000, hi 3000 and da 2000 place the
        // point half of tall below top. When every hour has the same DA, the divisor is held at 1
        // ft so nothing divides by zero.
        fun y(da: Double) = top + tall * (1 - ((da - lo) / maxOf(hi - lo, 1.0)).toFloat())
        val path = Path()
        shown.forEachIndexed { i, h -> if (i == 0) path.moveTo(x(i), y(h.da)) else path.lineTo(x(i), y(h.da)) }
        drawPath(path, line, style = Stroke(2.dp.toPx()))
        drawText(measurer, n0(hi), Offset(0f, 0f))
        // The high label sits at the top corner, the low one at the bottom of the plot band.
        drawText(measurer, n0(lo), Offset(0f, tall))
        // An index left over from a longer span is not drawn.
        selected.value.takeIf { it in 0 until n }?.let { drawCircle(Color.Red, 5.dp.toPx(), Offset(x(it), y(shown[it].da))) }
    }
    dayRows(fc.hours, fc.offset).forEach { d ->
        Text("${d.label}: low ${n0(d.lo.da)} ft at ${stamp(d.lo.t, fc.offset).hr}, high ${n0(d.hi.da)} ft at ${stamp(d.hi.t, fc.offset).hr}")
    }
}

/** Marks the hour under a tap at x, across the width less the paddings, and reads it out. */
fun probeAt(n: Int, selected: MutableState<Int>, onProbe: (String) -> Unit, hours: List<Hour>, hourOffset: Int, x: Float, width: Int, padLeft: Float, padRight: Float) {
    // Takes the fraction of the way across the plot, times the last index, then rounds and clamps
    // it. Example: width 1000, padLeft 120, padRight 26, x 547 and n 25 give 427 / 854 = 0.5,
    // times 24 is 12.
    val i = ((x - padLeft) / (width - padLeft - padRight) * (n - 1)).roundToInt().coerceIn(0, n - 1)
    selected.value = i
    // hourOffset is added, so the marked index counts from hours[hourOffset].
    val h = hours[hourOffset + i]
    // The time is shown at the offset of UiState.fc, or 0 when there is none.
    onProbe("${whenText(h.t, UiState.fc?.offset ?: 0)}: ${n0(h.da)} ft")
}

/** One row a local day, with its lowest and highest hour. */
internal fun dayRows(hours: List<Hour>, offset: Int): List<DayRow> {
    // Insertion order keeps the days in the order in which their first hours come.
    val rows = LinkedHashMap<Int, DayRow>()
    for (h in hours) {
        val s = stamp(h.t, offset)
        // A day's first hour starts as both its low and its high; the strict comparisons keep the
        // earlier hour on a tie.
        val r = rows.getOrPut(s.key) { DayRow(s.key, s.label, h, h) }
        if (h.da < r.lo.da) r.lo = h
        if (h.da > r.hi.da) r.hi = h
    }
    return rows.values.toList()
}
