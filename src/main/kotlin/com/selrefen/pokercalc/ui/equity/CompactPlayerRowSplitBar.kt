/*
 * Composable wrapper that draws EquitySplitBar inside a compact player block, padded above and
 * below. It is built per row from the row's index and the shared UI state, and draws nothing for
 * any index but 0.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.ui.theme.FloplineTokens

internal class CompactPlayerRowSplitBar(
    private val index: Int,
    private val state: EquityUiState,
) {
    @Composable
    operator fun invoke() {
        // Only the first player's block shows the split bar.
        if (index == 0) {
            EquitySplitBar(state, Modifier.padding(top = FloplineTokens.Space.sm, bottom = FloplineTokens.Space.xs))
        }
    }
}
