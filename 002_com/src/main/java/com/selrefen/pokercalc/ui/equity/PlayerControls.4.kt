/*
 * Builds Compose controls for the equity screen: a dropdown of random-deal actions, a label picker
 * for the board button, and a dialog for importing a hand from pasted text. Each composable keeps
 * its own UI state with remember and passes user actions to EquityViewModel methods. The dropdown
 * closes itself after any item runs. The import dialog has three phases. First the user types,
 * then an error line may appear, and once a parse succeeds the confirm button only closes the
 * dialog.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.deal_for_all
import com.selrefen.pokercalc.resources.draw_into_letters
import com.selrefen.pokercalc.resources.fill_unknown
import com.selrefen.pokercalc.resources.for_target
import com.selrefen.pokercalc.resources.hits_button_flop
import com.selrefen.pokercalc.resources.hits_button_river
import com.selrefen.pokercalc.resources.hits_button_turn
import com.selrefen.pokercalc.resources.import_
import com.selrefen.pokercalc.resources.import_confirm
import com.selrefen.pokercalc.resources.import_invalid
import com.selrefen.pokercalc.resources.random_menu
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.exposeTestTags
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun RandomDealMenu(state: EquityUiState, vm: EquityViewModel) {
    // Controls whether the menu is expanded. Every item sets it back to false after calling the
    // view model, so one choice closes the menu.
    var open by remember { mutableStateOf(false) }
    Box {
        FrameAction(
            label = stringResource(Res.string.random_menu) + " ▾",
            onClick = { open = true },
            modifier = Modifier.testTag("board-random"),
        )
        LedgerMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.exposeTestTags(),
        ) {
            dropdownItem(
                stringResource(Res.string.deal_for_all),
                Modifier.testTag("board-random-all"),
            ) { vm.dealForAll(); open = false }
            // Makes the same view model call as the item above, but with focusedOnly set.
            dropdownItem(
                stringResource(Res.string.for_target),
                Modifier.testTag("board-random-target"),
            ) { vm.dealForAll(focusedOnly = true); open = false }
            // Only seats whose fixedDeal is null get their own item. A blank name falls back to a
            // one-based placeholder, so seat 0 is labelled with 1.
            state.seats.filter { it.fixedDeal == null }.forEach { seat ->
                dropdownItem(
                    for_prefix + seat.name.ifEmpty { seatPlaceholder(seat.seat + 1) },
                    Modifier.testTag("board-random-seat-${seat.seat}"),
                ) { vm.dealForSeat(seat.seat); open = false }
            }
            // Adds the divider only when at least one per-seat item was listed, so an empty group
            // leaves no stray separator.
            if (state.seats.any { it.fixedDeal == null }) {
                HorizontalDivider()
            }
            dropdownItem(
                stringResource(Res.string.draw_into_letters),
                Modifier.testTag("board-random-letters"),
            ) { vm.drawIntoSelected(); open = false }
            dropdownItem(
                stringResource(Res.string.fill_unknown),
                Modifier.testTag("board-random-fill"),
            ) { vm.fillUnknown(); open = false }
        }
    }
}

/**
 * Maps the number of known board cards to the correct board-button label.
 * preflop (0 cards) -> hits_button_flop, flop (3) -> hits_button_turn,
 * turn (4) -> hits_button_river, river (5) -> hits_button_river.
 */
private fun hitsMenuLabel(knownBoardCount: Int): StringResource = when (knownBoardCount) {
    // Any count other than 0 and 3 falls through to the river label, for example 4 or 5.
    0 -> Res.string.hits_button_flop
    3 -> Res.string.hits_button_turn
    else -> Res.string.hits_button_river
}

/** Import dialog with a text field. Parse success shows confirmation; failure shows alert within dialog. */
@Composable
fun ImportDialog(vm: EquityViewModel, onDismiss: () -> Unit) {
    // Holds the raw input. It is cleared after a successful import so the field does not keep
    // already-applied text.
    var text by remember { mutableStateOf("") }
    // Holds the string from a successful importHand call. Once it is non-null, the dialog switches
    // to its confirmation phase.
    var result by remember { mutableStateOf<String?>(null) }
    // Drives the error line under the field. It is set for empty input and for a failed parse.
    var invalid by remember { mutableStateOf(false) }
    LedgerDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.import_)) },
        text = {
            Column {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth().testTag("import-text-field"),
                )
                if (invalid) {
                    Text(
                        stringResource(Res.string.import_invalid),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Shows the parse result below the field once an import has succeeded.
                result?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        },
        confirmButton = {
            FrameAction(
                label = stringResource(Res.string.import_confirm),
                onClick = {
                    // After a successful import the button closes the dialog.
                    if (result != null) {
                        // The second press after a success only closes the dialog and does not
                        // parse again.
                        onDismiss()
                    } else {
                        // Trimming makes whitespace-only input count as empty. Such input is
                        // marked invalid without calling the view model.
                        val plan = text.trim()
                        if (plan.isEmpty()) {
                            invalid = true
                        } else {
                            // A null return means the text could not be parsed. A non-null string
                            // is shown as confirmation.
                            val parsed = vm.importHand(plan)
                            if (parsed != null) {
                                result = parsed
                                text = ""
                                invalid = false
                            } else {
                                // Keeping result null leaves the confirm button in parse mode, so
                                // the user can edit the text and try again.
                                result = null
                                invalid = true
                            }
                        }
                    }
                },
            )
        },
        dismissButton = {
            if (result == null) {
                // The cancel button appears only before a successful import. After that, confirm
                // or onDismissRequest closes the dialog.
                FrameAction(
                    label = "✕",
                    onClick = onDismiss,
                )
            }
        },
        modifier = Modifier.exposeTestTags().dismissKeyboardOnOutsideTouch(),
    )
}
