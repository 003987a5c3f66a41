/*
 * Renders the equity section of the equity screen as one ledger row per player, plus a stripe
 * helper for drawing a player's colour in a compact row. EquitySummary pairs each entry of
 * state.players with the result entry at the same index, so both lists must share player order.
 * The lead argument is a player index that selects which row's value gets the accent highlight.
 * While no result exists, rows show a dash and no bar.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.equity
import com.selrefen.pokercalc.resources.folded
import com.selrefen.pokercalc.ui.components.Hairline
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.components.highlighter
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.LocalPokerColors
import com.selrefen.pokercalc.ui.theme.PokerColors
import org.jetbrains.compose.resources.stringResource

/**
 * Shorthand for the spacing tokens used between swatch, label, bar and value.
 */
private val space = FloplineTokens.Space

// One row per player: colour swatch, label, equity bar and the formatted value,
// with the leading player's value highlighted.
@Composable
private fun EquitySummary(state: EquityUiState, lead: Int?) {
    // Null before any result exists; then every row takes the no-result branches below.
    val result = state.result
    val colors = LocalPokerColors.current
    LedgerSection(stringResource(Res.string.equity)) {
        state.players.forEachIndexed { i, p ->
            val pe = result?.players?.getOrNull(i)
            // Folded rows stay in the list but are faded to 0.55 alpha; the per-index test tag
            // identifies each row.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 40.dp).alpha(if (p.folded) 0.55f else 1f)
                    .testTag("summary-p$i"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(10.dp).background(colors.player(i)))
                Spacer(Modifier.width(space.sm))
                Text(
                    playerLabel(state, i),
                    Modifier.weight(1f),
                    style = FloplineType.bodyMd,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The bar and its trailing spacer appear only for an active player with a known
                // equity, so folded rows show just the label and value.
                if (pe != null && !p.folded) {
                    Box(Modifier.width(64.dp).height(4.dp).background(colors.hairline)) {
                        Box(
                            Modifier.fillMaxHeight().fillMaxWidth(pe.equity.toFloat().coerceIn(0f, 1f))
                                .background(colors.ink),
                        )
                    }
                    Spacer(Modifier.width(space.md))
                }
                // Folded is checked first, so a folded player shows the folded text even when a
                // result entry exists.
                val valueText = when {
                    p.folded -> stringResource(Res.string.folded)
                    pe != null -> formatEquity(pe.equity, state.showOdds)
                    else -> "—"
                }
                val valueStyle = if (p.folded) FloplineType.bodySm else FloplineType.figureSm
                // The lead check comes first, so the highlighted value uses the on-accent colour
                // even if it would otherwise be muted.
                val valueColor = when {
                    lead == i -> colors.onAccent
                    pe == null || p.folded -> colors.muted
                    else -> colors.ink
                }
                // The value is dimmed to 0.6 alpha while a calculation runs, and is highlighted
                // only in the lead row.
                Text(
                    valueText,
                    Modifier.widthIn(min = 64.dp)
                        .alpha(if (state.calculating) 0.6f else 1f)
                        .highlighter(lead == i, colors.accent),
                    style = valueStyle,
                    color = valueColor,
                    maxLines = 1,
                    textAlign = TextAlign.End,
                )
            }
            // Dividers go between rows only, never after the last one.
            if (i < state.players.lastIndex) Hairline()
        }
    }
}

// Paints the player's colour as a thin stripe along the leading edge of a compact player row.
private fun DrawScope.drawPlayerStripe(colors: PokerColors, index: Int) {
    // size.copy keeps the full height and replaces only the width with 3dp in pixels, drawn from
    // the top-left corner.
    drawRect(colors.player(index), size = size.copy(width = 3.dp.toPx()))
}
