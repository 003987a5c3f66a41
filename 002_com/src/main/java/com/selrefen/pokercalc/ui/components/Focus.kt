/*
 * Adds a keyboard-only focus ring. Focus events write a remembered flag, and the draw pass reads
 * that flag together with the input mode captured during composition. It strokes a rectangle
 * around the content after the content is painted.
 */
package com.selrefen.pokercalc.ui.components

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.ui.theme.PokerTheme

/**
 * Keyboard-only focus ring drawn just outside the bounds, shown while the
 * component or one of its children holds focus.
 */
fun Modifier.focusRing(): Modifier = composed {
    // Remembered per call site through composed, so each modified element keeps its own flag
    // across recompositions.
    val focused = remember { mutableStateOf(false) }
    // Captured during composition, so touch or mouse input suppresses the ring even while focus is
    // held.
    val keyboard = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    val color = PokerTheme.colors.focus
    this
        .onFocusChanged { focused.value = it.isFocused || it.hasFocus }
        .drawWithContent {
            // The content is drawn first so the ring paints over it rather than under it.
            drawContent()
            if (focused.value && keyboard) {
                val widthPx = 2.dp.toPx()
                // A Stroke is centred on the rectangle edge, so the outset adds half the stroke
                // width to the gap. With 2dp each, the rect sits 3dp out and the ring's inner edge
                // lands 2dp from the bounds.
                val outset = 2.dp.toPx() + widthPx / 2
                drawRect(
                    color = color,
                    topLeft = Offset(-outset, -outset),
                    size = Size(size.width + 2 * outset, size.height + 2 * outset),
                    style = Stroke(widthPx),
                )
            }
        }
}
