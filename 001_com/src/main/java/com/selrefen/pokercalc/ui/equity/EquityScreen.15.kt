package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.EquityResult
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.folded
import com.selrefen.pokercalc.ui.components.Hairline
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.components.highlighter
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerColors
import org.jetbrains.compose.resources.stringResource

private val Space = FloplineTokens.Space

// Summary list of player rows, each with its label, equity bar and equity figure.
@Composable
private fun ColumnScope.equitySummaryContent(
    state: EquityUiState,
    result: EquityResult?,
    colors: PokerColors,
    lead: Int?,
) {
    state.players.forEachIndexed { i, player ->
        val r = result?.players?.getOrNull(i)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .alpha(if (player.folded) 0.55f else 1f)
                .testTag("summary-p$i"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(10.dp).background(colors.player(i)))
            Spacer(Modifier.width(Space.sm))
            Text(
                text = playerLabel(state, i),
                style = FloplineType.bodyMd,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Folded rows drop both the bar and its trailing spacer, so their label sits further
            // right.
            if (!player.folded) {
                // Thin equity bar — flat, hairline track.
                Box(
                    modifier = Modifier
                        .width(64.dp)
                        .height(4.dp)
                        .background(colors.hairline),
                ) {
                    if (r != null) {
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(r.equity.toFloat().coerceIn(0f, 1f))
                                .background(colors.ink),
                        )
                    }
                }
                Spacer(Modifier.width(Space.md))
            }
            val label = when {
                player.folded -> stringResource(Res.string.folded)
                r != null -> formatEquity(r.equity, state.showOdds)
                else -> "—"
            }
            val labelStyle = if (player.folded) FloplineType.bodySm else FloplineType.figureSm
            val labelColor = when {
                // The row whose index equals lead takes this color first, even when folded,
                // because the highlighter paints colors.accent behind its text.
                lead != null && lead == i -> colors.onAccent
                r != null && !player.folded -> colors.ink
                else -> colors.muted
            }
            Text(
                text = label,
                style = labelStyle,
                color = labelColor,
                textAlign = TextAlign.End,
                maxLines = 1,
                modifier = Modifier
                    .widthIn(min = 64.dp)
                    .alpha(if (state.calculating) 0.6f else 1f)
                    .highlighter(enabled = lead != null && lead == i, color = colors.accent),
            )
        }
        // Dividers go only between rows, never after the last one. An empty player list draws
        // nothing.
        if (i < state.players.lastIndex) Hairline()
    }
}
