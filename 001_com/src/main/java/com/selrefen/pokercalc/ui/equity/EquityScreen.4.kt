package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.data.SavedSpots
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.dismiss
import com.selrefen.pokercalc.resources.game_holdem
import com.selrefen.pokercalc.resources.game_omaha
import com.selrefen.pokercalc.resources.game_omaha5
import com.selrefen.pokercalc.resources.game_omaha6
import com.selrefen.pokercalc.resources.save_dialog_confirm
import com.selrefen.pokercalc.resources.save_dialog_name
import com.selrefen.pokercalc.resources.save_dialog_saved
import com.selrefen.pokercalc.resources.save_dialog_title
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.LedgerMenuItem
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.exposeTestTags
import org.jetbrains.compose.resources.stringResource

@Composable
private fun GamePicker(state: EquityUiState, vm: EquityViewModel) {
    // Menu open state; it is cleared both on dismiss and after a pick.
    val open = remember { mutableStateOf(false) }
    // Hold'em uses its localized name, while Omaha variants use fixed short labels. The map covers
    // every GameType, since gameName's else-less when is exhaustive, so getValue cannot throw.
    val names = mapOf(
        GameType.HOLDEM to stringResource(Res.string.game_holdem),
        GameType.OMAHA to "PLO4",
        GameType.OMAHA5 to "PLO5",
        GameType.OMAHA6 to "PLO6",
    )
    Box {
        FrameAction("${names.getValue(state.game)} ▾", { open.value = true }, Modifier.testTag("game-picker"))
        LedgerMenu(
            expanded = open.value,
            onDismiss = { open.value = false },
            modifier = exposeTestTags(Modifier),
        ) {
            // Lists games in enum declaration order, with test tags such as "game-omaha5". A pick
            // calls vm.onGame and then closes the menu.
            GameType.entries.forEach { g ->
                LedgerMenuItem(
                    text = names.getValue(g),
                    testTag = "game-" + g.name.lowercase(),
                    selected = g == state.game,
                    onClick = { vm.onGame(g); open.value = false },
                )
            }
        }
    }
}

/**
 * Longer localized names, separate from the picker's short labels. With no else branch, adding a
 * GameType will not compile until it is mapped here.
 */
@Composable
fun gameName(game: GameType): String = when (game) {
    GameType.HOLDEM -> stringResource(Res.string.game_holdem)
    GameType.OMAHA -> stringResource(Res.string.game_omaha)
    GameType.OMAHA5 -> stringResource(Res.string.game_omaha5)
    GameType.OMAHA6 -> stringResource(Res.string.game_omaha6)
}


@Composable
fun SaveSpotDialog(state: EquityUiState, vm: EquityViewModel, onDismiss: () -> Unit) {
    // Default name: the spot summary, capped at 60 characters.
    val name = remember { mutableStateOf(SavedSpots.summary(state).take(60)) }
    // savedMsg is resolved during composition because stringResource is composable and cannot be
    // called from the onClick lambda. On confirm, the spot is saved under the current text, the
    // dialog is dismissed, then the toast is shown.
    LedgerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val savedMsg = stringResource(Res.string.save_dialog_saved)
            Column {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = {
                        HistoryActionButton(
                            text = stringResource(Res.string.save_dialog_confirm),
                            modifier = Modifier.testTag("save-confirm"),
                            prominent = true,
                            onClick = { vm.addSavedSpot(name.value); onDismiss(); vm.showToast(savedMsg) },
                        )
                    },
                )
            }
        },
        modifier = dismissKeyboardOnOutsideTouch(exposeTestTags(Modifier)),
        actions = {
            FrameAction(stringResource(Res.string.dismiss), onDismiss, Modifier.testTag("save-cancel"), accent = false)
        },
        title = { androidx.compose.material3.Text(stringResource(Res.string.save_dialog_title)) },
        content = {
            androidx.compose.material3.OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { androidx.compose.material3.Text(stringResource(Res.string.save_dialog_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("save-name"),
            )
        },
    )
}
