/*
 * Renders up to two framed action buttons for a player row: one calls the view model's openHits,
 * and the other runs openBoardAnalysis through the pro gate for the board breakdown feature.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.board_breakdown
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.pro.LocalProGate
import org.jetbrains.compose.resources.stringResource

// Hits button and board breakdown button of a player row.
@Composable
private fun FlowRowScope.PlayerRowActions(
    hits: Boolean, breakdown: Boolean, index: Int, state: EquityUiState, vm: EquityViewModel,
) {
    // The two flags are independent, so a row may show both buttons, one or none; test tags embed
    // the index, so index 0 gives "p0-hits-btn".
    if (hits) {
        val hitsLabel = hitsButtonLabel(state.knownBoardCount)
        FrameAction(
            text = stringResource(hitsLabel),
            onClick = remember(vm, index) { { vm.openHits(index) } },
            modifier = Modifier.testTag("p$index-hits-btn"),
        )
    }
    if (breakdown) {
        // The gate comes from the composition local and keys the remembered click lambda, so that
        // lambda is rebuilt when the gate, view model or index changes.
        val gate = LocalProGate.current
        val label = "${stringResource(Res.string.board_breakdown)} ›"
        FrameAction(
            text = label,
            onClick = remember(gate, vm, index) { { gate.run(ProFeature.BOARD_BREAKDOWN) { vm.openBoardAnalysis(index) } } },
            modifier = Modifier.testTag("p$index-board"),
        ) { StarMark(PokerCalc.colors, PokerCalc.typography) }
    }
}
