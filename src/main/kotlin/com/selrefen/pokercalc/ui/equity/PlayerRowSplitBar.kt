/*
 * Composable wrapper that draws EquitySplitBar in a full player row with bottom padding only. It
 * draws nothing for any index but 0.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.ui.theme.FloplineTokens

internal class PlayerRowSplitBar(
    private val index: Int,
    private val state: EquityUiState,
) {
    @Composable
    operator fun invoke() {
        // Only the first player's row shows the split bar.
        if (index == 0) {
            EquitySplitBar(state, Modifier.padding(bottom = FloplineTokens.Space.md))
        }
    }
}
