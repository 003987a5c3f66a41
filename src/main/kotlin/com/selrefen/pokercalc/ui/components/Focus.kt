package com.selrefen.pokercalc.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.ui.theme.PokerTheme

/**
 * 2-dp [focus](PokerTheme.colors.focus) ring drawn around the content while it (or a child) has
 * focus and the input mode is [InputMode.Keyboard]; in other input modes nothing is drawn.
 * A positive [corner] rounds the ring, zero gives square corners.
 */
fun Modifier.focusRing(corner: Dp = 0.dp): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val keyboard = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    val color = PokerTheme.colors.focus
    // hasFocus also counts focus held by a child, so a focused inner field still rings its
    // container.
    onFocusChanged { focused = it.isFocused || it.hasFocus }.drawWithContent {
        drawContent()
        if (focused && keyboard) {
            // Strokes are centred on the path, so adding half the stroke keeps the ring's inner
            // edge 2 dp outside the bounds. At density 2: stroke 4 px, outset 4 + 2 = 6 px.
            val stroke = 2.dp.toPx()
            val outset = 2.dp.toPx() + stroke / 2
            // The radius grows by the outset so the ring stays concentric with content rounded to
            // corner.
            val r = if (corner > 0.dp) corner.toPx() + outset else 0f
            drawRoundRect(
                color = color,
                topLeft = Offset(-outset, -outset),
                size = Size(size.width + 2 * outset, size.height + 2 * outset),
                cornerRadius = CornerRadius(r),
                style = Stroke(stroke),
            )
        }
    }
}
