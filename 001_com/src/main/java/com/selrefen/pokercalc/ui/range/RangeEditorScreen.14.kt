package com.selrefen.pokercalc.ui.range

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.components.formatPercent

// This part of the range editor's drawing and semantics helpers holds the
// grid's live-breakdown bars, the strike and fill overlays, and the cell
// semantics with its click and long-click actions. Other parts hold the rest.

private fun DrawScope.drawLiveBreakdown(cells: List<Color>, liveCount: Int) {
    var x = 0f
    // Bars keep the order in which each colour first appears in cells, and each width is its share
    // of liveCount: 4 of 6 cells on a 120px bar give 80px.
    cells.groupingBy { it }.eachCount()
        .forEach { (color, n) ->
            val w = size.width * n / liveCount
            drawRect(color, topLeft = Offset(x, 0f), size = Size(w, size.height))
            // Each bar starts where the previous one ended.
            x += w
        }
}

private fun ContentDrawScope.drawStrikeOverlay(strike: Color) {
    // Content is drawn first so the tint lies over it.
    drawContent()
    drawRect(strike.copy(alpha = 0.06f))
}

/** Fill indicator: an [onBg] outline for a fully-in cell without a step,
 *  a [focusColor] outline otherwise. */
private fun ContentDrawScope.drawFillOverlay(
    fill: Float,
    step: Int?,
    onBg: Color,
    focusColor: Color,
) {
    drawContent()
    drawRect(
        color = if (fill >= 1f && step == null) onBg else focusColor,
        style = Stroke(2.dp.toPx()),
    )
}

/** Screen-reader / a11y semantics for one matrix cell. */
@Suppress("LongParameterList")
private fun SemanticsPropertyReceiver.describeCell(
    handName: (HandClass) -> String,
    hc: HandClass,
    liveCount: Int,
    blocked: String,
    fill: Float,
    outOfRange: String,
    weighted: String,
    inRange: String,
    combosAction: String,
    range: HandRange,
    tags: RangeTags,
    brush: Int,
    paintTag: Subrange?,
    onPaint: (HandRange, RangeTags) -> Unit,
    onLongPress: (HandClass) -> Unit,
) {
    contentDescription = handName(hc)
    stateDescription = when {
        // Blocked is checked first, so a cell with no live combos reads as blocked whatever its
        // fill.
        liveCount == 0 -> blocked
        fill <= 0f -> outOfRange
        fill < 1f -> weighted.replace("{0}", formatPercent(fill, 0))
        else -> inRange
    }
    // Any positive fill, partial weights included, counts as selected.
    selected = fill > 0f
    onClick {
        val s = PaintStroke(hc, range, tags, brush, paintTag)
        // A tap is a one-cell stroke; returning true marks the action handled.
        s.apply(hc)
        onPaint(s.range, s.tags)
        true
    }
    onLongClick(label = combosAction) {
        onLongPress(hc)
        true
    }
}
