/*
 * Tracks mouse hover over the 13x13 hand grid and turns a secondary-button press on a cell into a
 * long press. Each mouse event is mapped to a cell by RangePaintHandler.cellAt and written into
 * the shared hovered state.
 */
package com.selrefen.pokercalc.ui.range

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import com.selrefen.pokercalc.engine.HandClass

internal class RangeHoverHandler(
    private val onLongPress: (HandClass) -> Unit,
    private val hovered: MutableState<HandClass?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Non-mouse events, such as touch, are skipped and leave hovered unchanged.
                val mouse = event.changes.firstOrNull()
                    ?.takeIf { it.type == PointerType.Mouse } ?: continue
                val c = RangePaintHandler.cellAt(mouse.position, size)
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed && c != null) {
                    // Marks the press consumed so handlers that check consumption can ignore it.
                    mouse.consume()
                    onLongPress(c)
                }
                // Exit clears the hover even when the last position still maps to a cell.
                hovered.value =
                    if (event.type == PointerEventType.Exit) null else c
            }
        }
    }
}
