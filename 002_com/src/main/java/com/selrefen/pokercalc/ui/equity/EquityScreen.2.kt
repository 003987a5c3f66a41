/*
 * Builds the tablet tools pane from an EquityUiState snapshot and sends each user edit back
 * through an EquityViewModel setter, so the pane keeps no state of its own beyond one remembered
 * distribution list. Each card reads fields of the state, and the recomposition that follows a
 * setter call refreshes it.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.ui.theme.FloplineTokens

/**
 * Shorthand for the spacing tokens used in the padding below.
 */
private val Space = FloplineTokens.Space

/** Tablet tools list, laid out as a lazy column inside the content padding. */
@Composable
private fun ToolsPane(state: EquityUiState, vm: EquityViewModel, contentPadding: PaddingValues) {
    val r = state.result
    // Keyed on the result and players, so distributions() reruns only when one of them changes,
    // not on every recomposition.
    val distributions = remember(r, state.players) { state.distributions() }
    // Only the top and bottom of contentPadding reach the column; the horizontal spacing comes
    // from the tablet gutter instead.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding()),
        contentPadding = PaddingValues(horizontal = Space.gutterTablet, vertical = Space.lg),
    ) {
        item { SectionTitle(s.toolTools()) }
        item { TimeInputCard(istTime   = state.istTime, hasEquity = state.result != null, onIstTime   = vm::setIstTime, onLiveTime = vm::setLiveTime) }
        item { TimeInputCard(istTime   = state.liveTime, hasEquity = state.result != null, onIstTime   = vm::setIstTime, onLiveTime = vm::setLiveTime) }
        item { RunoutRiskCard(state.result) }
        item { BluffToneCard(state.result, state.potToCall, state.betToCall) }
        item { EquityBarCard(state.result, state.players, Modifier) }
        item { RangeGridCard(state.players, Modifier) }
        item { EquityPieChart(distributions) }
        item { EquityCourseFormulaCard(state.result, state.players, Modifier) }
        item { PlayerCountCard(state.numPlayers, Modifier) { vm.setNumPlayers (it) } }
        item { RunnerCountCard(state.numRunners, Modifier) { vm.setNumRunners(it) } }
        item { RunoutCard(state.runoutReveal, Modifier) { vm.setRunoutReveal(it) } }
        item { GtoRangeCheckCard(state.cards, state.players, state.embRealtimeEnabled, { v -> vm.setEmbRealtime(v) }) }
        // The bet card stays out of the list until betting is switched on or an equity result
        // exists.
        if (state.betToCall || state.result != null) {
            // While betToCall is off, the call-amount, rising and SPR labels are passed as null;
            // setting the pot also resets the call amount to null.
            item { BetToCallCard(s.betToCall(), if (state.betToCall) s.betTcOnLabel() else s.betTcOffLabel(), state.betToCall, { vm.setBetToCall(it) }, if (state.betToCall) s.betCallAmount() else null, state.betCallAmount, { vm.setBetCallAmount(it) }, if (state.betToCall) s.betRisingLabel() else null, state.betSpr, { vm.setBetSpr(it) }, if (state.betToCall) s.spr() else null, state.result, state.betCallAmount, state.betToCall, s.potTypeLabel(), state.potType, { vm.setPotType(it) }, state.pot, state.callAmount, { vm.setPot(it); vm.setCallAmount(null) }) }
        }
    }
}
