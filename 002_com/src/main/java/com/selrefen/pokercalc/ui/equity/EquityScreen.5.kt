/*
 * Compose pieces for the equity screen: a menu that switches the game variant, a mapping from each
 * GameType to its localized name, and a dialog that names and saves the current spot. GamePicker
 * and SaveSpotDialog read the displayed values from EquityUiState and send changes through
 * EquityViewModel's setGame and saveSpot. The open menu flag and the typed spot name are kept in
 * remembered local state, not in the view model.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.data.SavedSpots
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.action_cancel
import com.selrefen.pokercalc.resources.game_holdem
import com.selrefen.pokercalc.resources.game_omaha
import com.selrefen.pokercalc.resources.game_omaha5
import com.selrefen.pokercalc.resources.game_omaha6
import com.selrefen.pokercalc.resources.spot_save_hint
import com.selrefen.pokercalc.resources.spot_save_title
import com.selrefen.pokercalc.ui.components.BodyLabel
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.LedgerTextField
import com.selrefen.pokercalc.ui.components.LedgerTitle
import com.selrefen.pokercalc.ui.components.LocalLedgerInk
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.pro.Feature
import com.selrefen.pokercalc.ui.pro.localProGate
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the current game on a button and opens a menu of every GameType. Without the OMAHA_LAB
 * feature, only Hold'em can be picked.
 */
@Composable
internal fun GamePicker(state: EquityUiState, vm: EquityViewModel) {
    val gate = localProGate.current
    // Only the button sets this to true. Dismissing the menu or clicking any option sets it back
    // to false.
    var open by remember { mutableStateOf(false) }
    // Omaha variants use fixed PLO labels here, while gameName uses string resources. getValue
    // throws for any GameType that has no entry, so a new enum value must be added to this map.
    val names = mapOf(
        GameType.HOLDEM to stringResource(Res.string.game_holdem),
        GameType.OMAHA to "PLO4",
        GameType.OMAHA5 to "PLO5",
        GameType.OMAHA6 to "PLO6",
    )
    Box {
        FrameAction(
            text = names.getValue(state.game) + " ▾",
            onClick = { open = true },
            modifier = Modifier.testTag("game-picker"),
        )
        LedgerMenu(expanded = open, onDismiss = { open = false }, modifier = Modifier.exposeTestTags()) {
            // Entries appear in the enum's declaration order.
            GameType.values().forEach { g ->
                val locked = g != GameType.HOLDEM && !gate.can(Feature.OMAHA_LAB)
                // Clicking the game that is already selected skips setGame. The menu closes on
                // every click.
                DropdownMenuItem(
                    text = { Text(names.getValue(g)) },
                    leadingIcon = if (locked) {
                        { Icon(Icons.Filled.Lock, null, tint = LocalLedgerInk.current, modifier = Modifier.size(18.dp)) }
                    } else {
                        null
                    },
                    modifier = Modifier.testTag("game-option-${g.name}"),
                    onClick = {
                        if (locked) gate.require(Feature.OMAHA_LAB) else if (g != state.game) vm.setGame(g)
                        open = false
                    },
                )
            }
        }
    }
}

/**
 * The when must cover every GameType to compile, so adding a variant fails here at build time
 * rather than at runtime.
 */
@Composable
fun gameName(game: GameType): String = stringResource(
    when (game) {
        GameType.HOLDEM -> Res.string.game_holdem
        GameType.OMAHA -> Res.string.game_omaha
        GameType.OMAHA5 -> Res.string.game_omaha5
        GameType.OMAHA6 -> Res.string.game_omaha6
    },
)

@Composable
fun SaveSpotDialog(state: EquityUiState, vm: EquityViewModel, onDismiss: () -> Unit) {
    // Starts as the spot summary cut to 60 characters. Because remember has no keys, later changes
    // to state do not refresh it while the dialog stays shown.
    var name by remember { mutableStateOf(SavedSpots.summary(state).take(60)) }
    // Confirm saves the name as it stands and then calls onDismiss, so the dialog closes after
    // saving.
    LedgerDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .exposeTestTags()
            .dismissKeyboardOnOutsideTouch(),
        confirmButton = {
            TextButton(onClick = {
                vm.saveSpot(name)
                onDismiss()
            }) { Text(stringResource(Res.string.spot_save_title)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) }
        },
        title = { LedgerTitle(stringResource(Res.string.spot_save_title)) },
        content = {
            BodyLabel(stringResource(Res.string.spot_save_hint))
            LedgerTextField(
                value = name,
                onValueChange = { name = it.take(60) },
                label = null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("spot-save-name"),
            )
        },
    )
}
