package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.ui.theme.FloplineTokens

private val Space = FloplineTokens.Space

// Lays out the distribution list in a lazy column; the distributions are recomputed
// only when the result or the players change.
@Composable
private fun ToolsPane(
    state: EquityUiState,
    vm: EquityViewModel,
    contentPadding: PaddingValues,
) {
    val result = state.result
    val players = state.players
    // distributions() sees other state fields only as they were when result or players last
    // changed, since those two alone are keys.
    val distributions = remember(result, players) { state.distributions() }
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(
                    top = contentPadding.calculateTopPadding(),
                    bottom = contentPadding.calculateBottomPadding(),
                ),
        contentPadding =
            PaddingValues(
                horizontal = Space.gutterTablet,
                vertical = Space.lg,
            ),
    ) {
        // With no result, distributions is still computed but nothing is shown.
        if (state.result != null) {
            DistributionSection(distributions = distributions)
        }
    }
}
