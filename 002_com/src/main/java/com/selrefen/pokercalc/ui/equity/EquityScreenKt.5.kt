/*
 * Composable pieces of the equity screen: the save-spot dialog's cancel button and name field, the
 * board section's header actions and card row, and small helpers for player rows and share text.
 * The composables read EquityUiState and send user actions to EquityViewModel methods such as
 * clearBoard, openPicker and setMode. playerRowTextLayout and playerRowDrawContent share one fits
 * flag: the text layout callback writes it, and the draw step reads it to decide whether anything
 * is drawn.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.cancel
import com.selrefen.pokercalc.resources.clear
import com.selrefen.pokercalc.resources.range_name
import com.selrefen.pokercalc.ui.components.CardSlot
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.LedgerField
import com.selrefen.pokercalc.ui.components.doneKeyboardOptions
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

private val spacing = FloplineTokens.Space

// Dismiss button of the save-spot dialog.
@Composable
private fun SaveSpotDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) }
}

// Name field of the save-spot dialog; names are cut to 60 characters.
@Composable
private fun SaveSpotDialogNameField(name: MutableState<String>) {
    LedgerField(
        value = name.value,
        onValueChange = { name.value = it.take(60) },
        label = stringResource(Res.string.range_name),
        textStyle = FloplineType.bodyLg,
        modifier = Modifier.keyboardField().testTag("spot-name"),
        keyboardOptions = doneKeyboardOptions(),
        keyboardActions = rememberDoneKeyboardActions(),
    )
}

// Header actions of the board section: random deal and clear.
@Composable
private fun RowScope.BoardSectionClearRow(state: EquityUiState, vm: EquityViewModel) {
    // Random dealing stays available for hold'em, otherwise only while the board is not full.
    val random = state.game == GameType.HOLDEM || state.knownBoardCount < 5
    // With hold'em and a full board, random is still true, so both actions show. In other games
    // with five known cards, only Clear remains.
    if (random) RandomDealMenu(state, vm)
    if (state.knownBoardCount > 0) {
        // The gap is added only when a menu precedes Clear, so a lone Clear has no leading space.
        if (random) Spacer(Modifier.width(spacing.sm))
        FrameAction(stringResource(Res.string.clear), vm::clearBoard, Modifier.testTag("board-clear"))
    }
}

/**
 * Lays out one slot per board entry, each opening the picker for its own index and marked selected
 * while that picker is open. The dead cards row sits below the slots.
 */
@Composable
private fun ColumnScope.BoardSectionCards(state: EquityUiState, vm: EquityViewModel) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With five entries, the extra spacers fall before indices 3 and 4, which groups the cards
        // as three, one and one.
        state.board.forEachIndexed { i, card ->
            // Flop / turn / river get a slightly wider gap between groups.
            if (i == 3 || i == 4) Spacer(Modifier.width(spacing.xs))
            val slot = Slot.Board(i)
            CardSlot(
                card = card,
                size = 52.dp,
                selected = state.picker == slot,
                onClick = { vm.openPicker(slot) },
                tag = "board-$i",
            )
        }
    }
    Spacer(Modifier.height(spacing.md))
    DeadCardsRow(state, vm)
}

// Maps the selected segment index to its input mode.
private fun playerRowModeChanged(vm: EquityViewModel, index: Int, it: Int) {
    // The segment index is used directly as an index into the enum's declaration order, so it must
    // stay inside InputMode.entries or the lookup throws.
    vm.setMode(index, InputMode.entries[it])
}

// Draws the content only while the text fits without overflow.
private fun playerRowDrawContent(fits: MutableState<Boolean>, drawScope: ContentDrawScope) {
    // The flag is written by playerRowTextLayout after layout, so text that overflowed is skipped
    // in the draw step.
    if (fits.value) drawScope.drawContent()
}

private fun playerRowTextLayout(fits: MutableState<Boolean>, it: TextLayoutResult) {
    // An overflowing layout sets fits to false, which hides the content until a later layout fits.
    fits.value = !it.hasVisualOverflow
}

// Share text of a card: "?" for an empty slot.
private fun shareTextCard(it: Card?): CharSequence = it?.toString() ?: "?"
