package com.selrefen.pokercalc.ui.range

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange

/** Arrow keys move the highlight through `hovered`; Space/Enter paint there. */
private class KeyNavigationHandler(
    private val cursor: HandClass,
    private val onPaint: (HandRange, RangeTags) -> Unit,
    private val onLongPress: (HandClass) -> Unit,
    private val cursorRow: MutableIntState,
    private val cursorCol: MutableIntState,
    private val hovered: MutableState<HandClass?>,
    private val current: MutableState<HandRange>,
    private val currentTags: MutableState<RangeTags>,
    private val currentBrush: MutableState<Int>,
    private val currentPaint: MutableState<Subrange?>,
) : (KeyEvent) -> Boolean {
    /**
     * Only handled keys return true. Key-ups and unrecognised keys return false, so the event can
     * reach other handlers.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // Arrow keys move the keyboard highlight;
        // Space/Enter paints the highlighted cell with the active brush.
        val move = when (event.key) {
            // Row and column stay clamped to 0..12 on the 13×13 grid, so pressing Up on row 0
            // leaves the cursor on row 0.
            Key.DirectionUp -> cursorRow.intValue.let { r -> (r - 1).coerceAtLeast(0) to cursorCol.intValue }
            Key.DirectionDown -> cursorRow.intValue.let { r -> (r + 1).coerceAtMost(12) to cursorCol.intValue }
            Key.DirectionLeft -> cursorRow.intValue to cursorCol.intValue.let { c -> (c - 1).coerceAtLeast(0) }
            Key.DirectionRight -> cursorRow.intValue to cursorCol.intValue.let { c -> (c + 1).coerceAtMost(12) }
            else -> null
        }
        when {
            move != null -> {
                cursorRow.intValue = move.first
                cursorCol.intValue = move.second
                // The hover highlight follows the keyboard cursor.
                hovered.value = HandClass.atGrid(move.first, move.second)
            }
            event.key == Key.Spacebar || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                // A single-cell stroke starts from the current range, tags, brush weight and
                // subrange, and its result goes to onPaint.
                val touch = PaintStroke(cursor, current.value, currentTags.value, currentBrush.value, currentPaint.value)
                touch.apply(cursor)
                onPaint(touch.range, touch.tags)
            }
            (event.key == Key.F10 && event.isShiftPressed) || event.key == Key.Menu -> onLongPress(cursor)
            else -> return false
        }
        return true
    }
}
