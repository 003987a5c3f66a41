/*
 * Draws a 6dp bar that splits its width among non-folded players in proportion to their computed
 * equity, with each segment in that seat's theme colour. The bar is dimmed while a new calculation
 * is running, and nothing is drawn when there is no usable result.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.PokerTheme

internal val space: FloplineTokens.Space = FloplineTokens.Space

@Composable
private fun EquitySplitBar(state: EquityUiState, modifier: Modifier = Modifier) {
    // Share per non-folded player; shares at or below 0.001 are dropped.
    val result = state.result ?: return
    // Results are looked up by the same index as players, so a size mismatch would misalign seats;
    // with fewer than two active players there is no split to show.
    if (result.players.size != state.players.size || state.activeCount < 2) return

    val colors = PokerTheme.colors

    // Original indices are kept so colours follow seats: with seat 1 folded, equities 0.7 and 0.3
    // give (0, 0.7) and (2, 0.3).
    val shares = state.players.indices
        .filter { !state.players[it].folded }
        .map { it to result.players[it].equity.toFloat() }
        .filter { it.second > 0.001f }
    // Compose rejects non-positive weights, which is why tiny shares are filtered out; if nothing
    // remains, no empty row is drawn.
    if (shares.isEmpty()) return

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .alpha(if (state.calculating) 0.6f else 1f)
            .testTag("equity-split"),
        horizontalArrangement = Arrangement.spacedBy(space.xxs),
        verticalAlignment = Alignment.Top,
    ) {
        // Each player's weighted segment (weight = share), coloured by its seat.
        shares.forEach { (i, share) ->
            Box(
                Modifier
                    .weight(share)
                    .fillMaxHeight()
                    .background(colors.player(i)),
            )
        }
    }
}
