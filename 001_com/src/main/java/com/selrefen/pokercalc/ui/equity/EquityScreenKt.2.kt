package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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

private val Space2 = FloplineTokens.Space

@Composable
private fun EquitySplitBar(state: EquityUiState, modifier: Modifier = Modifier) {
    val result = state.result
    // Only trust a result that matches the current player list and has at least
    // two active players.
    val displayResult = result?.takeIf {
        it.players.size == state.players.size && state.activeCount >= 2
    }
    val colors = PokerTheme.colors

    val shares: List<Pair<Int, Float>> = if (displayResult == null) {
        emptyList()
    } else {
        // Indices come from state.players but also read displayResult.players; the size check
        // above keeps them in bounds. Each share keeps its seat index so colours stay with players
        // when folded seats are skipped. Shares of 0.001 or less are dropped because
        // Modifier.weight rejects zero. Weights are relative, so 0.5 and 0.25 draw a 2:1 split.
        state.players.indices
            .filter { !state.players[it].folded }
            .map { it to displayResult.players[it].equity.toFloat() }
            .filter { (_, share) -> share > 0.001f }
    }

    // While calculating, the bar is dimmed rather than cleared.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .alpha(if (state.calculating) 0.6f else 1f)
            .testTag("equity-split"),
        horizontalArrangement = Arrangement.spacedBy(Space2.xxs),
        verticalAlignment = Alignment.Top,
    ) {
        // With no usable result or no shares left, one hairline track keeps the bar visible.
        if (shares.isEmpty()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(colors.hairline),
            )
        } else {
            shares.forEach { (index, share) ->
                Box(
                    Modifier
                        .weight(share)
                        .fillMaxHeight()
                        .background(colors.player(index)),
                )
            }
        }
    }
}
