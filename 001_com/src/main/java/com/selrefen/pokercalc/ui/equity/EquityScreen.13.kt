package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView

@Composable
private fun UndoIcon(iconColor: Color, state: EquityUiState) {
    // Dims the icon to 0.3 alpha while nothing can be undone.
    LineIconView(
        LineIcon.UNDO,
        iconColor.copy(alpha = if (state.canUndo) 1f else 0.3f),
        Modifier.size(20.dp),
    )
}

@Composable
private fun BookmarkIcon(iconColor: Color) {
    LineIconView(LineIcon.BOOKMARK, iconColor, Modifier.size(20.dp))
}

@Composable
private fun ShareIcon(iconColor: Color) {
    LineIconView(LineIcon.SHARE, iconColor, Modifier.size(20.dp))
}

/** Closes the share menu and shares [shareText] as plain text. */
private fun shareTextClick(share: (String) -> Unit, shareText: String, shareMenu: MutableState<Boolean>) {
    // The menu closes before sharing starts, so it is not left open behind the share action.
    shareMenu.value = false
    Telemetry.event("share", "method" to "text")
    share(shareText)
}

/** Share-menu entries: image first, then plain text. */
@Composable
private fun ColumnScope.ShareMenuItems(
    share: (String) -> Unit,
    shareText: String,
    shareMenu: MutableState<Boolean>,
    shareImageDialog: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { ShareImageLabel() },
        onClick = remember {
            {
                shareMenu.value = false
                shareImageDialog.value = true
            }
        },
        modifier = Modifier.testTag("menu-share-image"),
    )
    DropdownMenuItem(
        text = { ShareLabel() },
        onClick = remember(share, shareText) {
            { shareTextClick(share, shareText, shareMenu) }
        },
        modifier = Modifier.testTag("menu-share"),
    )
}

/** Closes the picker and switches to [game]. */
private fun selectGame(vm: EquityViewModel, game: GameType, open: MutableState<Boolean>) {
    open.value = false
    vm.setGame(game)
}

@Composable
private fun GameNameText(names: Map<GameType, String>, game: GameType) {
    // getValue throws if a game has no entry, so names must cover every GameType.
    Text(names.getValue(game))
}

@Composable
private fun GameCheckIcon(game: GameType, state: EquityUiState) {
    if (game == state.game) {
        LineIconView(LineIcon.CHECK, MaterialTheme.colorScheme.onSurface, Modifier.size(14.dp))
    } else {
        // Same size as the check icon, so names of unchecked games stay aligned with the checked
        // one.
        Spacer(Modifier.size(14.dp))
    }
}

@Composable
private fun ColumnScope.GameMenuItems(
    vm: EquityViewModel,
    names: Map<GameType, String>,
    open: MutableState<Boolean>,
    state: EquityUiState,
) {
    // One item per GameType, in declaration order.
    for (game in GameType.entries) {
        DropdownMenuItem(
            text = { GameNameText(names, game) },
            onClick = remember(vm, game) { { selectGame(vm, game, open) } },
            modifier = Modifier.testTag(
                if (game == GameType.HOLDEM) "game-holdem" else "omaha-${game.holeCards}",
            ),
            leadingIcon = { GameCheckIcon(game, state) },
        )
    }
}

@Composable
private fun SaveSpotButton(vm: EquityViewModel, onDismiss: () -> Unit, name: MutableState<String>) {
    TextButton(
        onClick = remember(vm, onDismiss) {
            {
                // The name is read when clicked, not when remembered. The button is disabled for
                // blank or whitespace-only text, so it never saves such a name.
                vm.saveSpot(name.value)
                onDismiss()
            }
        },
        modifier = Modifier.testTag("spot-save"),
        enabled = name.value.isNotBlank(),
    ) { SaveLabel() }
}
