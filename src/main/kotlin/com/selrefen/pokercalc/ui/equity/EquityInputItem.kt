/*
 * Renders one player entry of the equity LazyColumn. It reads the list item at the given index as
 * a PlayerInput and looks up that player's equity in the latest result. It then passes both to
 * PlayerRow in compact or full form. lead marks the leading row. In full rows, guide highlights
 * player 0 for YOUR_HAND and player 1 for THEIR_RANGE.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selrefen.pokercalc.engine.PlayerEquity

/** One player block of the equity LazyColumn. */
private class EquityInputItem(
    private val items: List<Any?>,
    private val compactRows: Boolean,
    private val state: EquityUiState,
    private val vm: EquityViewModel,
    private val lead: Int?,
    private val guide: GuideTarget?,
) {
    /** The row for player [index]: compact block or the full block. */
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        // The cast throws if the item at this index is not a PlayerInput.
        val player = items[index] as PlayerInput
        val result = state.result
        // Equity is used only when the result has one entry per current player. For example, a
        // 2-player result gives null once a third player is added, so its numbers are never
        // matched to the wrong rows.
        val equity =
            result?.players?.getOrNull(index)?.takeIf { result.players?.size == state.players.size }
        if (compactRows) {
            PlayerRow(
                index = index,
                player = player,
                state = state,
                equity = equity,
                vm = vm,
                compact = true,
                isLead = lead == index,
                splitBar = { CompactPlayerRowSplitBar(index, state)() },
            )
        } else {
            PlayerRow(
                index = index,
                player = player,
                state = state,
                equity = equity,
                vm = vm,
                isGuide = guide == GuideTarget.YOUR_HAND && index == 0 ||
                    guide == GuideTarget.THEIR_RANGE && index == 1,
                isLead = lead == index,
                splitBar = { PlayerRowSplitBar(index, state)() },
            )
        }
    }
}
