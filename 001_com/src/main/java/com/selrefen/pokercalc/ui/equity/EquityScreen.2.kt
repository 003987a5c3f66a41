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
import com.selrefen.pokercalc.ui.bench.ProvideCustomCategories
import com.selrefen.pokercalc.ui.board.HitStatsScreen
import com.selrefen.pokercalc.ui.range.RangeEditorScreen
import com.selrefen.pokercalc.ui.spots.SpotsScreen

// Показывает активный полноэкранный оверлей; true, если он занял экран.
@Composable
private fun Overlay(state: EquityUiState, vm: EquityViewModel, contentPadding: PaddingValues): Boolean {
    // Only the first matching overlay is drawn, in this order: spots, hit stats, board analysis,
    // range editor. saveDialog is remembered inside this branch, so it resets whenever the spots
    // screen closes.
    if (state.spotsOpen) {
        var saveDialog by remember { mutableStateOf(false) }
        SpotsScreen(
            saved = state.savedSpots,
            recent = state.recentSpots,
            onLoadSaved = vm::loadSpot,
            onDeleteSaved = vm::deleteSpot,
            onClose = vm::closeSpots,
            contentPadding = contentPadding,
            onSave = if (SavedSpots.isMeaningful(state)) {
                { saveDialog = true }
            } else null,
        )
        if (saveDialog) {
            SaveSpotDialog(state, vm, onDismiss = { saveDialog = false })
        }
        // Внешняя команда SAVE_SPOT: открываем диалог сохранения, если спот есть что сохранять.
        val pending by AppCommands.pending.collectAsState()
        // Keyed on pending, so this runs again each time the queued command changes. The && chain
        // reaches AppCommands.take only when SAVE_SPOT is pending. It calls take before checking
        // isMeaningful.
        LaunchedEffect(pending) {
            if (pending == AppCommand.SAVE_SPOT && AppCommands.take(AppCommand.SAVE_SPOT) && SavedSpots.isMeaningful(state)) {
                saveDialog = true
            }
        }
        return true
    }

    // An index outside players.indices shows nothing here and falls through to the next overlay.
    state.hitsFor?.takeIf { it in state.players.indices }?.let { target ->
        HitStatsScreen(
            targetLabel = playerLabel(state, target),
            holeCards = state.handOf(state.players[target]),
            board = state.board.filterNotNull(),
            deadCards = CardBits.of(state.usedCardsExcept(target)),
            showOdds = state.showOdds,
            onClose = vm::closeHits,
            contentPadding = contentPadding,
        )
        return true
    }

    state.boardAnalysis?.takeIf { it in state.players.indices }?.let { target ->
        val boardHand = state.players[target]
        ProvideCustomCategories(state, vm) {
            BoardAnalysisScreen(
                targetLabel = playerLabel(state, target),
                holeCards = state.handOf(boardHand),
                board = state.board.filterNotNull(),
                deadCards = CardBits.of(state.usedCardsExcept(target)),
                topCategories = state.runResults(target)?.handProbabilities
                    ?.takeIf { it.isNotEmpty() } ?: boardHand.categories,
                onClose = vm::closeBoardAnalysis,
                contentPadding = contentPadding,
            )
        }
        return true
    }

    state.rangeEditor?.takeIf { it in state.players.indices }?.let { target ->
        val range = state.players[target].range
        RangeEditorScreen(
            targetLabel = playerLabel(state, target),
            initialRange = range,
            deadCards = state.usedCardsExcept(target),
            onApply = { newRange, tags -> vm.applyRange(target, newRange, tags) },
            onClose = vm::closeRangeEditor,
            contentPadding = contentPadding,
            userRanges = state.userRanges,
            onSaveUserRange = vm::saveUserRange,
            onDeleteUserRange = vm::deleteUserRange,
            rangeAnalysis = { vm.rangeBreakdown(target, it) },
            handRanking = state.handRanking,
            onHandRankingChange = vm::setHandRanking,
            rangeTags = state.players[target].tags,
            activeRangeCount = state.activeCount,
            subrangeNames = state.subrangeNames,
            onSubrangeNamesChange = vm::setSubrangeNames,
        )
        return true
    }

    // No overlay is open, so the caller draws the normal screen.
    return false
}
