package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.selrefen.pokercalc.data.SavedSpots
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.board.BoardBreakdownScreen
import com.selrefen.pokercalc.ui.board.HitStatsScreen
import com.selrefen.pokercalc.ui.range.RangeEditorScreen
import com.selrefen.pokercalc.ui.spots.SpotsScreen

/** Shows the screen the state asks for over the calculator (saved spots,
 *  hit stats, board breakdown or range editor) and returns whether one
 *  was shown. */
@Composable
private fun Overlay(state: EquityUiState, vm: EquityViewModel, contentPadding: PaddingValues): Boolean {
    // The branches are checked in a fixed order, so saved spots win over hit stats, then the board
    // breakdown, then the range editor, and only one screen is shown.
    if (state.spotsOpen) {
        // This is remembered inside the branch, so it is forgotten when the spots screen closes
        // and the dialog starts closed next time.
        var saveDialog by remember { mutableStateOf(false) }
        SpotsScreen(
            saved = state.savedSpots,
            recent = state.recentSpots,
            onLoad = vm::loadSpot,
            onDelete = vm::deleteSpot,
            onBack = vm::closeSpots,
            contentPadding = contentPadding,
            // No meaningful content → no button (nothing to save).
            onSaveSpot = if (SavedSpots.isMeaningful(state)) ({ saveDialog = true }) else null,
        )
        if (saveDialog) {
            SaveSpotDialog(
                state = state,
                vm = vm,
                onDismiss = { saveDialog = false },
            )
        }
        // A pending save-spot command opens the dialog, but only when the
        // spot has something to save.
        val pending by AppCommands.pending.collectAsState()
        // The order matters: take consumes the command before isMeaningful runs, so a save request
        // on an empty spot is dropped rather than left pending.
        LaunchedEffect(pending) {
            if (pending == AppCommand.SAVE_SPOT &&
                AppCommands.take(AppCommand.SAVE_SPOT) && SavedSpots.isMeaningful(state)
            ) saveDialog = true
        }
        return true
    }
    // Hit rates for a seat.
    val hitsFor = state.hitsFor
    // The index check skips a seat index left over after players were removed, so players[hitsFor]
    // cannot go out of bounds.
    if (hitsFor != null && hitsFor in state.players.indices) {
        // The seat's own cards are left out of the used set so they are not treated as dead for
        // that seat.
        HitStatsScreen(
            title = playerLabel(state, hitsFor),
            hand = state.handOf(state.players[hitsFor]),
            board = state.board.filterNotNull(),
            used = CardBits.of(state.usedCardsExcept(hitsFor)),
            showOdds = state.showOdds,
            onBack = vm::closeHits,
            contentPadding = contentPadding,
        )
        return true
    }
    // Board breakdown for a seat.
    val analysing = state.boardAnalysis
    if (analysing != null && analysing in state.players.indices) {
        // The last result's breakdown for this seat, used only while the
        // result still has as many players as the current spot.
        val result = state.result
        val breakdown = result?.ranges?.getOrNull(analysing)
            ?.takeIf { result.players.size == state.players.size }
        BoardBreakdownScreen(
            title = playerLabel(state, analysing),
            range = state.players[analysing].range,
            board = state.board.filterNotNull(),
            used = CardBits.of(state.usedCardsExcept(analysing)),
            result = breakdown,
            onRangeChanged = { vm.boardAnalysisRangeChanged(analysing, it) },
            onBack = vm::closeBoardAnalysis,
            contentPadding = contentPadding,
        )
        return true
    }
    // Range editor for a seat.
    val editing = state.rangeEditor
    if (editing != null && editing in state.players.indices) {
        RangeEditorScreen(
            title = playerLabel(state, editing),
            initial = state.players[editing].range,
            dead = state.usedCardsExcept(editing),
            onSave = { r, t -> vm.rangeEditorSaved(editing, r, t) },
            onBack = vm::closeRangeEditor,
            contentPadding = contentPadding,
            userRanges = state.userRanges,
            onSaveUserRange = vm::saveUserRange,
            onDeleteUserRange = vm::deleteUserRange,
            breakdownProvider = { vm.rangeBreakdown(editing, it) },
            handRanking = state.handRanking,
            onSetHandRanking = vm::setHandRanking,
            initialTags = state.players[editing].tags,
            contractPlayers = state.activeCount,
            subrangeNames = state.subrangeNames,
            onSubrangeNamesChange = vm::setSubrangeNames,
        )
        return true
    }
    // False tells the caller no screen was shown, so the calculator itself shows.
    return false
}
