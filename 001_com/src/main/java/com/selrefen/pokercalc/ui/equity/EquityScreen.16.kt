package com.selrefen.pokercalc.ui.equity

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/** The same text with normal spaces replaced by non-breaking ones. */
private fun nonBreakingSpaces(text: String): CharSequence = text.replace(' ', '\u00A0')

// Draws a 1dp rule along the top edge of the status line.
private fun DrawScope.statusLineDivider(rule: Color) {
    // Keeps the full draw width; only the height becomes one dp in pixels, so thickness follows
    // screen density.
    drawRect(color = rule, topLeft = Offset.Zero, size = size.copy(height = 1.dp.toPx()))
}
