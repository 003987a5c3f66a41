package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrefen.pokercalc.engine.PlayerEquity
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.folded
import com.selrefen.pokercalc.resources.tie_value
import com.selrefen.pokercalc.resources.win_value
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.components.highlighter
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

private val Space = FloplineTokens.Space

/**
 * The result badge: equity figure on top, then the win/tie breakdown.
 * The leader's figure is highlighted in the accent. A dimmed badge is drawn
 * at reduced alpha; a folded player shows only a folded label.
 */
@Composable
private fun EquityBadge(
    equity: PlayerEquity?,
    lead: Boolean,
    modifier: Modifier = Modifier,
    dimmed: Boolean,
    showOdds: Boolean = false,
        folded: Boolean = false,
) {
        // A folded player returns before any figure is laid out, so the dimmed, showOdds and
        // equity arguments have no effect on the label.
        if (folded) {
        Text(
                    text = stringResource(Res.string.folded),
                    style = FloplineType.titleMd,
                    modifier = modifier
                        .widthIn(min = 96.dp)
                        .testTag("folded-label"),
                        textAlign = TextAlign.End,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
        return
    }
    val tokens = PokerTheme.colors
    // A missing result draws the dash in the smaller figure style and the muted colour.
    val equityStyle = if (equity == null) FloplineType.figureMd else FloplineType.figureXl
    val equityColor = when {
        equity == null -> MaterialTheme.colorScheme.onSurfaceVariant
        // The null check runs first, so a leader with no result still gets the muted colour rather
        // than the accent pairing.
        lead -> tokens.onAccent
        else -> tokens.ink
    }
    // The line height comes from figureXl, not equityStyle, so the dash and a real figure reserve
    // the same height.
    val lineHeightDp = with(LocalDensity.current) { FloplineType.figureXl.lineHeight.toDp() }
    Column(
        modifier = modifier.widthIn(min = 96.dp).alpha(if (dimmed) 0.6f else 1f),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.Top,
    ) {
        // The box is at least one headline-figure line tall, whether the
        // figure or the smaller placeholder is shown.
        Box(
            modifier = Modifier.heightIn(min = lineHeightDp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The figure shrinks stepwise from its style size down to 20sp to stay on one line
            // inside the minimum 96dp width.
            Text(
                text = equity?.let { formatEquity(it.equity, showOdds) } ?: "—",
                style = equityStyle,
                color = equityColor,
                modifier = Modifier.highlighter(lead, tokens.accent),
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 20.sp,
                    maxFontSize = equityStyle.fontSize,
                ),
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(Space.xs))
        // With minLines = 2, the empty breakdown shown for a missing result still takes two lines,
        // so the badge height does not change when a result arrives.
        Text(
            text = equity?.let {
                listOf(
                    stringResource(Res.string.win_value, formatEquity(it.win, showOdds)),
                    stringResource(Res.string.tie_value, formatEquity(it.tie, showOdds)),
                ).joinToString(" · ") { part -> part }
            } ?: "",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = FloplineType.monoMd,
            maxLines = 3,
            minLines = 2,
            textAlign = TextAlign.End,
        )
    }
}
