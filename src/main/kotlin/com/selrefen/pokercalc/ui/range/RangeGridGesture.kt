package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.range.RangePaintHandler.Companion.cellAt
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pointer gesture for the range grid. A quick tap or drag PAINTS the range (a brush drag strokes
 * across cells, de-duplicated so a cell is applied once per drag); holding still — stationary for the
 * long-press timeout — LONG-PRESSES the start cell instead. Cells are resolved from the pointer's
 * position and the grid size.
 */
internal suspend fun PointerInputScope.detectRangeGesture(
    current: MutableState<HandRange>,
    currentTags: MutableState<RangeTags>,
    currentBrush: MutableState<Int>,
    currentPaint: MutableState<Subrange?>,
    onPaint: (HandRange, RangeTags) -> Unit,
    onLongPress: (HandClass) -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        // A press that lands outside the grid drops the whole gesture without consuming anything.
        val start = cellAt(down.position, size) ?: return@awaitEachGesture

        // Phase 1 — stationary long-press detection. Finger lifted or slid onto another cell before
        // the timeout → it's a paint stroke. Held still to the timeout → long-press.
        var slid: HandClass? = null
        var liftedInPhase1 = false
        val decided =
            withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                while (true) {
                    // An event with no changes ends phase 1 as a paint, not a long-press.
                    val change = awaitPointerEvent().changes.firstOrNull() ?: return@withTimeoutOrNull true
                    if (!change.pressed) {
                        liftedInPhase1 = true
                        return@withTimeoutOrNull true
                    }
                    val cell = cellAt(change.position, size)
                    // Movement inside the start cell does not count as sliding. Only reaching a
                    // different cell does.
                    if (cell != null && cell != start) {
                        slid = cell
                        return@withTimeoutOrNull true
                    }
                }
                // The loop only exits by returning true. This false only satisfies the lambda's
                // type, so null always means the timeout elapsed.
                @Suppress("UNREACHABLE_CODE")
                false
            }

        if (decided == null) {
            // Held — long-press, and consume the rest so nothing else reacts to the hold.
            onLongPress(start)
            // Consume every event until the pointer lifts, so the hold does not also paint.
            while (true) {
                val change = awaitPointerEvent().changes.firstOrNull() ?: break
                change.consume()
                if (!change.pressed) break
            }
            return@awaitEachGesture
        }

        // Phase 2 — paint-drag. First apply the start cell (a tap) and, if already slid off, that cell.
        val stroke = PaintStroke(start, current.value, currentTags.value, currentBrush.value, currentPaint.value)
        // Seeding with start keeps a drag from re-applying the start cell when the pointer passes
        // back over it.
        val painted = mutableSetOf(start)
        stroke.apply(start)
        slid?.let {
            painted.add(it)
            stroke.apply(it)
        }
        onPaint(stroke.range, stroke.tags)
        // A tap paints once and ends the gesture.
        if (liftedInPhase1) return@awaitEachGesture

        fun applyCell(cell: HandClass) {
            // add returns false for cells already painted, so revisiting a cell changes nothing
            // and skips onPaint.
            if (painted.add(cell)) {
                stroke.apply(cell)
                onPaint(stroke.range, stroke.tags)
            }
        }
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull() ?: break
            if (!change.pressed) break
            // Positions outside the grid are skipped, but the drag continues until the pointer
            // lifts.
            cellAt(change.position, size)?.let { applyCell(it) }
            change.consume()
        }
    }
}
