/*
 * Builds parts of the equity screen as Compose pieces: the undo, bookmark and share icons, the
 * share menu entries, the game picker entries and the button that saves a named spot. The caller
 * owns each open/closed flag as a MutableState, and each menu entry writes false to it before
 * acting. Pro-only actions run through ProGate.run with a ProFeature. Game changes and saves go to
 * the EquityViewModel.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.pro.ProGate

// Header icons, share menu items, game picker items and the save spot button of the equity screen.

/** Shared composable slots for the menu items and buttons. */
private val proBadge: @Composable () -> Unit = {
    Surface(
        color = MaterialTheme.colorScheme.tertiary,
        contentColor = Color.Black,
        shape = MaterialTheme.shapes.extraSmall,
        modifier = Modifier.padding(start = 8.dp),
    ) {
        Text(
            "PRO",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
/**
 * This lock is drawn beside the image share entry on every render, because this slot never checks
 * the gate.
 */
private val shareImageTrailing: @Composable () -> Unit = {
    LineIconView(LineIcon.LOCK, Color.Unspecified, Modifier.size(16.dp))
}
private val shareImageLabel: @Composable () -> Unit = { Text("Share image") }
private val shareLabel: @Composable () -> Unit = { Text("Share") }
private val saveLabel: @Composable () -> Unit = { Text("Save") }

@Composable
private fun UndoIcon(
    iconColor: Color,
    state: EquityUiState,
) {
    // When undo is unavailable, the icon is only dimmed to 30% alpha. This function does not
    // disable any click handling.
    LineIconView(LineIcon.UNDO, iconColor.copy(alpha = if (state.canUndo) 1f else 0.3f), Modifier.size(20.dp))
}

@Composable
private fun BookmarkIcon(iconColor: Color) = LineIconView(LineIcon.BOOKMARK, iconColor, Modifier.size(20.dp))

@Composable
private fun ShareIcon(iconColor: Color) = LineIconView(LineIcon.SHARE, iconColor, Modifier.size(20.dp))

@Composable
private fun ColumnScope.ShareMenuItems(
    gate: ProGate,
    share: (String) -> Unit,
    shareText: String,
    shareMenu: MutableState<Boolean>,
    shareImageDialog: MutableState<Boolean>,
) {
    // The menu closes first. The dialog flag is set only from the block handed to gate.run, so the
    // image dialog opens only when the gate runs that block.
    DropdownMenuItem(
        text = shareImageLabel,
        onClick =
            {
                shareMenu.value = false
                gate.run(ProFeature.SHARE_IMAGE) {
                    shareImageDialog.value = true
                }
            },
        modifier = Modifier.testTag("menu-share-image"),
        trailingIcon = shareImageTrailing,
    )
    // Text sharing is not gated. The telemetry event is recorded before shareText is handed to
    // share.
    DropdownMenuItem(
        text = shareLabel,
        onClick =
            {
                shareMenu.value = false
                Telemetry.event("share", "method" to "text")
                share(shareText)
            },
        modifier = Modifier.testTag("menu-share"),
    )
}

@Composable
private fun ColumnScope.GamePickerItems(
    gate: ProGate,
    vm: EquityViewModel,
    names: Map<GameType, String>,
    open: MutableState<Boolean>,
    state: EquityUiState,
) {
    // Entries appear in GameType declaration order. names must hold every game, or getValue throws
    // NoSuchElementException when the entry renders.
    GameType.entries.forEach { game ->
        // Omaha 5 and 6 are behind the pro gate
        val pro = game == GameType.OMAHA5 || game == GameType.OMAHA6
        DropdownMenuItem(
            text = { Text(names.getValue(game)) },
            onClick =
                {
                    open.value = false
                    if (pro) {
                        // The picker is already closed before the gate decides, so a withheld game
                        // leaves the current selection unchanged.
                        gate.run(ProFeature.OMAHA_5_6) { vm.setGame(game) }
                    } else {
                        vm.setGame(game)
                    }
                },
            modifier = Modifier.testTag(if (game == GameType.HOLDEM) "game-holdem" else "omaha-${game.holeCards}"),
            leadingIcon = {
                if (game == state.game) {
                    LineIconView(LineIcon.CHECK, MaterialTheme.colorScheme.onSurface, Modifier.size(14.dp))
                } else {
                    // A spacer the same 14dp size as the check keeps the labels of unselected
                    // games aligned with the selected one.
                    Spacer(Modifier.size(14.dp))
                }
            },
            trailingIcon = proBadge.takeIf { pro },
        )
    }
}

/**
 * The button stays disabled while the name is empty or only whitespace. The name is saved
 * untrimmed, and the dialog is dismissed after saveSpot returns.
 */
@Composable
private fun SaveSpotButton(
    vm: EquityViewModel,
    onDismiss: () -> Unit,
    name: MutableState<String>,
) = TextButton(
    onClick =
        {
            vm.saveSpot(name.value)
            onDismiss()
        },
    modifier = Modifier.testTag("spot-save"),
    enabled = name.value.isNotBlank(),
) { saveLabel() }
