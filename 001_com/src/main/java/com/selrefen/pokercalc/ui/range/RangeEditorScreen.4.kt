package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.ui.components.controlShape
import com.selrefen.pokercalc.ui.components.focusRing
import com.selrefen.pokercalc.ui.components.Sizes
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme

/**
 * Selection state changes both the colours and the accessibility selected flag.
 */
@Composable
private fun ToolButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Order matters: focusRing sits before clip so the clip cannot cut it off, and background and
    // clickable come after clip so the fill and ripple follow controlShape. Padding comes last, so
    // the whole padded area takes clicks while still reaching at least Sizes.target in height.
    Row(
        modifier = modifier
            .heightIn(min = Sizes.target)
            .focusRing(FloplineTokens.Radius.control)
            .clip(controlShape)
            .background(if (selected) PokerTheme.colors.selected else PokerTheme.colors.tonal)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = FloplineTokens.Space.sm, vertical = FloplineTokens.Space.xs),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Content colour follows the same selected flag as the background, so ToolLabel, which
        // reads LocalContentColor, contrasts with either fill.
        CompositionLocalProvider(
            LocalContentColor provides if (selected) PokerTheme.colors.onSelected else PokerTheme.colors.ink,
            content = { content() },
        )
    }
}

@Composable
internal fun ToolLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        // Zero-width space lets the label wrap after hyphens.
        text = text.replace("-", "-\u200B"),
        modifier = modifier,
        color = LocalContentColor.current,
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = FloplineType.labelLg,
    )
}

/**
 * Draws one diagonal from bottom-left to top-right across the whole draw area. The 1dp stroke
 * scales with density, so it is 3px at density 3.
 */
private fun DrawScope.strikeThrough(color: Color) {
    drawLine(
        color = color,
        start = Offset(0f, size.height),
        end = Offset(size.width, 0f),
        strokeWidth = 1.dp.toPx(),
    )
}
