package com.selrefen.pokercalc.ui.range

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.ui.range.RangePaintHandler.Companion.cellAt
import kotlin.jvm.internal.Ref

/**
 * Waits until the pointer is released or moves onto a hand other than [first];
 * the new hand is stored in [movedTo], a release in [released].
 */
private suspend fun AwaitPointerEventScope.awaitDecision(
    released: Ref.BooleanRef,
    first: HandClass,
    movedTo: Ref.ObjectRef<HandClass?>,
): Boolean {
    while (true) {
        // An event with no changes ends the wait without setting either ref.
        val change = awaitPointerEvent().changes.firstOrNull() ?: return true
        if (!change.pressed) {
            released.element = true
            return true
        }
        // Staying on first, or moving off the grid, keeps the wait going.
        val hc = cellAt(change.position, size)
        if (hc != null && hc != first) {
            movedTo.element = hc
            return true
        }
    }
}
