/*
 * Renders one row of the equity player list for a given index, as a compact row or a full player
 * row depending on compactRows. Both branches take the player from items and attach that player's
 * result only while the result covers as many players as the state. Only the first row carries the
 * equity split bar.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.ui.theme.FloplineTokens

/** One player item of the equity inputs list: a compact row or a full player row. */
private class EquityInputItem(
    private val items: List<PlayerInput>,
    private val compactRows: Boolean,
    private val state: EquityUiState,
    private val viewModel: EquityViewModel,
    private val lead: Int?,
    private val bench: Boolean,
    private val guide: GuideTarget?,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val p = items[index]
        if (compactRows) {
            // The result only applies while it covers every player.
            val pr = state.result?.players?.getOrNull(index)
                ?.takeIf { state.result!!.players.size == state.players.size }
            // Only the focused row hosts the bench, and only when bench is set.
            CompactPlayerRow(
                index = index,
                player = p,
                state = state,
                res = pr,
                viewModel = viewModel,
                isLead = lead == index,
                splitBarSlot = {
                    if (index == 0) {
                        EquitySplitBar(
                            state,
                            Modifier.padding(top = FloplineTokens.Space.sm, bottom = FloplineTokens.Space.xs),
                        )
                    }
                },
                isBenchHost = bench && index == state.focused,
                drawer = bench,
            )
        } else {
            // For example, a result for 3 players while the state holds 4 gives null here, so the
            // rows show no stale figures.
            val pr = state.result?.players?.getOrNull(index)
                ?.takeIf { state.result!!.players.size == state.players.size }
            // emit is true for row 0 under YOUR_HAND and for row 1 under THEIR_RANGE; every other
            // case gives false.
            PlayerRow(
                index, p, state, pr, viewModel, emit = (guide == GuideTarget.YOUR_HAND && index == 0) || (guide == GuideTarget.THEIR_RANGE && index == 1),
                isLead = lead == index,
                splitBarSlot = {
                    if (index == 0) {
                        EquitySplitBar(
                            state,
                            Modifier.padding(bottom = FloplineTokens.Space.md),
                        )
                    }
                },
            )
        }
    }
}
