package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.ui.pro.LocalProGate

/**
 * Per-player controls: the player dropdown menu with the rename, fold, clear and remove
 * actions. On compact layouts the menu also holds the mode, hits and board entries.
 */

/**
 * The body of the player dropdown menu. The caller decides [compact]; this composable just
 * branches on it.
 */
@Suppress("LongParameterList")
@Composable
private fun ColumnScope.playerMenuContent(
    compact: Boolean,
    state: EquityUiState,
    player: PlayerInput,
    openState: MutableState<Boolean>,
    vm: EquityViewModel,
    index: Int,
    renameState: MutableState<Boolean>,
) {
    if (compact) {
        // Compact layouts carry the mode choice (Hold'em only), hits and board in the menu.
        val mode = state.effectiveMode(player)
        if (state.game == GameType.HOLDEM) {
            for (m in InputMode.entries) {
                // The remember keys include m.ordinal so each mode item keeps its own callback,
                // and index so callbacks follow the player if their position changes.
                DropdownMenuItem(
                    text = { modeItemText(m) },
                    onClick = remember(openState, vm, index, m.ordinal) {
                        { selectMode(vm, index, m, openState) }
                    },
                    modifier = Modifier.testTag("p$index-menu-${m.name.lowercase()}"),
                    leadingIcon = { modeLeadingIcon(m, mode) },
                )
            }
        }
        // Folded players never get the hits entry, whatever hitsAvailable reports.
        if (!player.folded && state.hitsAvailable(player)) {
            DropdownMenuItem(
                text = { hitsLabel(state) },
                onClick = remember(openState, vm, index) {
                    { hitsClick(vm, index, openState) }
                },
                modifier = Modifier.testTag("p$index-menu-hits"),
            )
        }
        // The mode is still computed for non-Hold'em games, so this check uses the effective mode
        // even when no mode items are shown.
        if (mode == InputMode.RANGE && state.boardAnalysisAvailable(player)) {
            // LocalProGate.current can only be read during composition, so the gate is captured
            // here and passed into the click handler.
            val gate = LocalProGate.current
            DropdownMenuItem(
                text = boardLabel,
                onClick = remember(openState, gate, vm, index) {
                    { boardClick(gate, openState, vm, index) }
                },
                modifier = Modifier.testTag("p$index-menu-board"),
                trailingIcon = boardTrailing,
            )
        }
        // The divider is drawn only in compact layouts, separating the compact-only entries from
        // the ones every layout shows.
        HorizontalDivider()
    }
    // Rename is available on every layout: it closes the menu and opens the rename dialog.
    DropdownMenuItem(
        text = renameLabel,
        onClick = remember(openState) {
            {
                openState.value = false
                renameState.value = true
            }
        },
        modifier = Modifier.testTag("p$index-rename"),
    )
    // Folding needs more than two active players; unfolding is always allowed.
    DropdownMenuItem(
        text = { foldLabel(player) },
        onClick = remember(openState, vm, index, player) {
            { foldClick(vm, index, player, openState) }
        },
        modifier = Modifier.testTag("p$index-fold"),
        enabled = player.folded || state.activeCount > 2,
    )
    // Clear appears only when at least one card slot is filled; a hand of all null slots has
    // nothing to clear.
    if (player.cards.any { it != null }) {
        DropdownMenuItem(
            text = clearLabel,
            onClick = remember(openState, vm, index) {
                { clearClick(vm, index, openState) }
            },
            modifier = Modifier.testTag("p$index-clear"),
        )
    }
    // Hidden when the reducer refuses to remove this player.
    if (EquityReducer.canRemovePlayer(state, index)) {
        DropdownMenuItem(
            text = removeLabel,
            onClick = remember(openState, vm, index) {
                { removeClick(vm, index, openState) }
            },
            modifier = Modifier.testTag("p$index-menu-remove"),
        )
    }
}

private fun renamePlayer(vm: EquityViewModel, index: Int, name: String) {
    vm.rename(index, name)
}
