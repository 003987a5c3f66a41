package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.library_import_done
import com.selrefen.pokercalc.resources.library_import_save
import com.selrefen.pokercalc.resources.random_board
import com.selrefen.pokercalc.resources.random_hands
import com.selrefen.pokercalc.resources.random_river
import com.selrefen.pokercalc.resources.random_turn
import com.selrefen.pokercalc.resources.texture_any
import com.selrefen.pokercalc.resources.texture_broadway
import com.selrefen.pokercalc.resources.texture_low
import com.selrefen.pokercalc.resources.texture_middle
import com.selrefen.pokercalc.resources.texture_monotone
import com.selrefen.pokercalc.resources.texture_paired
import com.selrefen.pokercalc.resources.texture_rainbow
import com.selrefen.pokercalc.resources.texture_two_tone
import org.jetbrains.compose.resources.stringResource

// Items of the random deal menu: board deals depending on how much of the board is known,
// then the random hands item.
@Composable
private fun ColumnScope.RandomDealMenuItems(
    state: EquityUiState,
    vm: EquityViewModel,
    menuOpen: MutableState<Boolean>,
) {
    when (state.knownBoardCount) {
        // No board yet: a disabled header plus one item per flop texture.
        0 -> {
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.random_board)) },
                enabled = false,
                onClick = {},
            )
            // Each texture gets its own item, tagged by the texture name.
            listOf(
                FlopTexture.ANY to Res.string.texture_any,
                FlopTexture.BROADWAY to Res.string.texture_broadway,
                FlopTexture.MIDDLE to Res.string.texture_middle,
                FlopTexture.LOW to Res.string.texture_low,
                FlopTexture.PAIRED to Res.string.texture_paired,
                FlopTexture.MONOTONE to Res.string.texture_monotone,
                FlopTexture.TWO_TONE to Res.string.texture_two_tone,
                FlopTexture.RAINBOW to Res.string.texture_rainbow,
            ).forEach { (texture, label) ->
                DropdownMenuItem(
                    modifier = Modifier.testTag("random-${texture.name}"),
                    text = { Text(stringResource(label)) },
                    onClick = remember(vm, texture) {
                        {
                            // The menu is closed before the deal starts.
                            menuOpen.value = false
                            vm.dealRandomBoard(texture)
                        }
                    },
                )
            }
        }
        // Full board: nothing left to deal.
        5 -> {}
        // Partial board: deal the next street (turn when exactly the flop is known).
        else -> {
            // Only a known count of exactly 3 gets the turn label; every other count reaching this
            // branch gets the river label.
            val nextStreet = if (state.knownBoardCount == 3) Res.string.random_turn else Res.string.random_river
            DropdownMenuItem(
                modifier = Modifier.testTag("random-next"),
                text = { Text(stringResource(nextStreet)) },
                onClick = remember(vm) {
                    {
                        menuOpen.value = false
                        // Flop textures do not apply to later streets, so the next card is always
                        // dealt with the any texture.
                        vm.dealRandomBoard(FlopTexture.ANY)
                    }
                },
            )
        }
    }
    // The divider follows the board items only when some were shown; a full board leaves the hands
    // item first with nothing to separate.
    if (state.knownBoardCount != 5) {
        HorizontalDivider()
    }
    // Enabled only while some player in card mode still has an empty card slot.
    val hasCards = state.players.any {
        // A null card is an empty slot; players not in card mode are ignored even when their cards
        // are empty.
        state.effectiveMode(it) == InputMode.CARDS && it.cards.any { c -> c == null }
    }
    DropdownMenuItem(
        modifier = Modifier.testTag("random-hands"),
        text = { Text(stringResource(Res.string.random_hands)) },
        enabled = hasCards,
        onClick = remember(vm) {
            {
                menuOpen.value = false
                vm.dealRandomHands()
            }
        },
    )
}

// Confirm button of the import dialog: saves the pasted text, then turns into a done button.
@Composable
private fun ImportDialogBody(
    vm: EquityViewModel,
    onDismiss: () -> Unit,
    result: MutableState<Pair<Int, Int>?>,
    text: MutableState<String>,
    invalid: MutableState<Boolean>,
) {
    // A null result means nothing has been saved yet; a stored pair swaps this button for the done
    // button.
    if (result.value == null) {
        TextButton(
            modifier = Modifier.testTag("import-save"),
            enabled = !text.value.isBlank(),
            onClick = remember(vm) {
                {
                    // The text is read when the button is clicked, so the latest input is
                    // imported. A null return flags the input as invalid and keeps the save button
                    // shown.
                    val r = vm.importLibrary(text.value)
                    if (r == null) invalid.value = true else result.value = r
                }
            },
        ) { Text(stringResource(Res.string.library_import_save)) }
    } else {
        TextButton(
            modifier = Modifier.testTag("import-done"),
            onClick = onDismiss,
        ) { Text(stringResource(Res.string.library_import_done)) }
    }
}
