package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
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

private val Space = FloplineTokens.Space

/**
 * An empty slot is shown as "?" in the shared text.
 */
private fun shareTextCardLabel(card: Card?): CharSequence = card?.toString() ?: "?"

@Composable
private fun SaveSpotDialogCancelButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text(stringResource(Res.string.cancel))
    }
}

@Composable
private fun SaveSpotDialogNameField(nameDelegate: MutableState<String>) {
    // Writes through this delegate update the caller's MutableState, so the dialog owner sees
    // every edit.
    var name by nameDelegate
    LedgerField(
        value = name,
        // Spot names are capped at 60 characters.
        onValueChange = { name = it.take(60) },
        label = stringResource(Res.string.range_name),
        textStyle = FloplineType.bodyLg,
        keyboardOptions = doneKeyboardOptions(),
        keyboardActions = rememberDoneKeyboardActions(),
        modifier = keyboardField(Modifier).testTag("spot-name"),
    )
}

@Composable
private fun BoardSectionHeader(state: EquityUiState, vm: EquityViewModel) {
    // Hold'em always offers a random deal; other games offer it only while fewer than 5 board
    // cards are known.
    if (state.game == GameType.HOLDEM || state.knownBoardCount < 5) {
        RandomDealMenu(state, vm)
        Spacer(Modifier.width(Space.sm))
    }
    // Clearing is disabled while no board card is known.
    FrameAction(
        label = stringResource(Res.string.clear),
        onClick = { vm.clearBoard() },
        modifier = Modifier.testTag("board-clear"),
        enabled = state.knownBoardCount > 0,
    )
}

@Composable
private fun BoardSectionCards(state: EquityUiState, vm: EquityViewModel, inRail: Boolean) {
    // DEAL spacing: flop breathes from turn/river.
    val dealGap = Space.xs
    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        state.board.forEachIndexed { idx, card ->
            if (idx == 3 || idx == 4) Spacer(Modifier.width(dealGap))
            val slot = Slot.Board(idx)
            CardSlot(
                card = card,
                size = if (inRail) 40.dp else 52.dp,
                active = state.picker == slot,
                testTag = "board-$idx",
                onClick = { vm.openPicker(slot) },
            )
        }
    }
    // Dead cards sit directly under the board cards.
    Spacer(Modifier.height(Space.md))
    DeadCardsRow(state, vm)
    // The card grid joins this section only in the rail layout.
    if (inRail) {
        CardGrid(state, vm, modifier = Modifier.padding(top = Space.sm))
    }
}

private fun playerRowModeSelected(vm: EquityViewModel, index: Int, entryIndex: Int) {
    // entryIndex must be a valid InputMode.entries position, or this throws
    // IndexOutOfBoundsException.
    vm.setMode(index, InputMode.entries[entryIndex])
}
