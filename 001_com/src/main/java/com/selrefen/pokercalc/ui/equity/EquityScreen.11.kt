package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.board.BoardBreakdownScreen
import com.selrefen.pokercalc.ui.range.RangeTags

@Composable
internal fun overlayContent(
    state: EquityUiState,
    analysing: Int?,
    player: PlayerInput,
    vm: EquityViewModel,
    padding: PaddingValues,
) {
    // Cards held by every player except the analysed one are passed as blocked cards. The deal
    // callback is rebuilt whenever the state changes, so it always deals from the current flop
    // subset.
    BoardBreakdownScreen(
        playerName = playerLabel(state, analysing),
        range = player.range,
        tags = player.tags,
        board = state.board.filterNotNull(),
        playerCards = CardBits.of(state.usedCardsExcept(analysing)),
        // The breakdown only matches the players while the result covers all of them.
        breakdown = state.result?.let { result ->
            result.ranges
                ?.getOrNull(analysing!!)
                ?.takeIf { result.players.size == state.players.size }
        },
        subrangeNames = state.subrangeNames,
        history = player.history,
        onSelectIndex = remember(vm, analysing) { { index -> overlaySelectIndex(vm, analysing, index) } },
        onApplyRange = remember(vm, analysing) { { range, tags -> overlayApplyRange(vm, analysing, range, tags) } },
        onToggleCard = remember(vm) { { card -> vm.toggleCustomFlopCard(card) } },
        onDealNext = remember(vm, state) { { vm.dealRandomFlop(state.flopSubset) } },
        onClearFlop = remember(vm) { { vm.clearFlopSubset() } },
        contentPadding = padding,
        flopSubset = state.flopSubset,
    )
}

private fun LazyListScope.toolsLazyContent(state: EquityUiState, distributions: List<DrawResult>, vm: EquityViewModel) {
    // The summary appears only with three or more players.
    if (state.players.size >= 3) {
        item(key = "summary") {
            EquitySummary(state, leadPlayer(state))
        }
    }
    if (state.nextCardShown) {
        item { NextCardSection(state, vm) }
    }
    if (distributions.isNotEmpty()) {
        item(key = "distribution") {
            DistributionSection(state, distributions, vm)
        }
    }
    // Emits an empty item exactly when none of the three sections above is shown, so the list
    // always holds at least one item.
    if (!state.nextCardShown && distributions.isEmpty() && state.players.size < 3) {
        item { Unit }
    }
}

private fun LazyListScope.inputsLazyContent(
    state: EquityUiState,
    vm: EquityViewModel,
    guideTarget: GuideTarget,
    bench: Boolean,
) {
    item(key = "header") { Header(state, vm) }
    item(key = "notes") { NotesPreview(state.notes, vm) }
    item {
        BoardSection(
            state,
            vm,
            guideTarget == GuideTarget.BOARD,
            bench,
        )
    }
    if (state.players.isNotEmpty()) {
        // Slot names are the item keys, so each card keeps its state when players are reordered;
        // Compose requires these keys to be unique.
        itemsIndexed(state.players, key = { _, player -> player.slot.name }) { index, player ->
            PlayerRangeCard(
                index = index,
                state = state,
                player = player,
                vm = vm,
                guideHighlight = guideTarget == inputGuideTarget(player.slot),
                bench = bench,
            )
        }
    }
}

private fun overlaySaveRange(vm: EquityViewModel, editing: Int?, range: HandRange, tags: RangeTags) {
    vm.setRange(editing, range, tags)
}
