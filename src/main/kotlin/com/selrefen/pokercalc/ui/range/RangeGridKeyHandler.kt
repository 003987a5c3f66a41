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

/**
 * Keyboard handler for the range grid (desktop / hardware keyboard).
 *
 * The cell under the keyboard cursor is the same one the pointer highlights:
 *
 * • Arrow keys — move the cursor one cell (clamped to the 13×13 bounds); the hovered hand follows it.
 * • Space / Enter / NumpadEnter — paint the cursor cell with the active brush; identical to a left-click.
 * • Shift+F10 / Menu — long-press the cursor cell; identical to a long-press.
 *
 * Anything else returns false so the key event is left to other handlers.
 */
internal fun rangeGridKeyHandler(
    cursor: HandClass,
    current: MutableState<HandRange>,
    currentTags: MutableState<RangeTags>,
    currentBrush: MutableState<Int>,
    currentPaint: MutableState<Subrange?>,
    cursorRow: MutableIntState,
    cursorCol: MutableIntState,
    hovered: MutableState<HandClass?>,
    onPaint: (HandRange, RangeTags) -> Unit,
    onLongPress: (HandClass) -> Unit,
): (KeyEvent) -> Boolean = { event ->
    if (event.type != KeyEventType.KeyDown) {
        // Only KeyDown acts, so each press triggers once rather than again on key-up. Key-up
        // events return false and stay unconsumed.
        false
    } else when (event.key) {
        Key.DirectionUp, Key.DirectionDown,
        Key.DirectionLeft, Key.DirectionRight -> {
            // Move the cursor one cell, clamped to the 13×13 bounds. The hovered cell follows it.
            val (r, c) =
                when (event.key) {
                    // Rows and columns stay within 0..12. For example, Up on row 0 keeps row 0 and
                    // still returns true, so the key is consumed at the edge.
                    Key.DirectionUp -> Pair((cursorRow.intValue - 1).coerceAtLeast(0), cursorCol.intValue)
                    Key.DirectionDown -> Pair((cursorRow.intValue + 1).coerceAtMost(12), cursorCol.intValue)
                    Key.DirectionLeft -> Pair(cursorRow.intValue, (cursorCol.intValue - 1).coerceAtLeast(0))
                    else -> Pair(cursorRow.intValue, (cursorCol.intValue + 1).coerceAtMost(12))
                }
            cursorRow.intValue = r
            cursorCol.intValue = c
            // The pointer highlight and the keyboard cursor share this one hovered cell.
            hovered.value = HandClass.atGrid(r, c)
            true
        }

        // Each press builds a new one-cell stroke from the current range, tags, brush and
        // subrange.
        Key.Spacebar, Key.Enter, Key.NumPadEnter -> {
            // Paint the cursor cell exactly as a click would.
            val stroke = PaintStroke(cursor, current.value, currentTags.value, currentBrush.value, currentPaint.value)
            stroke.apply(cursor)
            onPaint(stroke.range, stroke.tags)
            true
        }

        // A plain F10 returns false so other handlers can still receive it.
        Key.F10 -> {
            // Shift+F10 — desktop convention for "open context menu" on the focused cell. Mirrors
            // the long-press action.
            if (event.isShiftPressed) {
                onLongPress(cursor)
                true
            } else {
                false
            }
        }

        // Unlike F10, this key needs no modifier.
        Key.Menu -> {
            // The dedicated context menu key.
            onLongPress(cursor)
            true
        }

        else -> {
            false
        }
    }
}
