package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.share_image_label
import com.selrefen.pokercalc.resources.share_label
import com.selrefen.pokercalc.resources.share_text_label
import com.selrefen.pokercalc.resources.spots_title
import com.selrefen.pokercalc.resources.undo
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.LedgerItem
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.rememberShareText
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import org.jetbrains.compose.resources.stringResource

private val Space = FloplineTokens.Space

// Header row: game picker, undo and spots actions, and the share menu with its image dialog.
@Composable
private fun Header(state: EquityUiState, vm: EquityViewModel) {
    var shareMenu by remember { mutableStateOf(false) }
    var shareImageDialog by remember { mutableStateOf(false) }
    // The dialog's dismiss callback clears the flag; it is the only place it is reset.
    if (shareImageDialog) ShareImageDialog(state) { shareImageDialog = false }
    val share = rememberShareText()
    // Rebuilt on every recomposition, so both the menu and a posted command share the current
    // state.
    val text = shareText(state)
    val gate = LocalProGate.current
    // Share commands posted to AppCommands are consumed here.
    val cmd by AppCommands.pending.collectAsState()
    // Keyed on the pending command, so the effect re-runs whenever it changes. Each branch acts
    // only when take() returns true for that same command, so one posted command is handled once
    // here.
    LaunchedEffect(cmd) {
        when (cmd) {
            AppCommand.SHARE_TEXT -> if (AppCommands.take(AppCommand.SHARE_TEXT)) {
                // Same event as the menu path, so both routes to a text share are counted alike.
                Telemetry.event("share", "method" to "text")
                share(text)
            }
            AppCommand.SHARE_IMAGE -> if (AppCommands.take(AppCommand.SHARE_IMAGE)) {
                // An image share goes through the dialog, not straight to the sharer.
                shareImageDialog = true
            }
            else -> Unit
        }
    }
    val ink = MaterialTheme.colorScheme.onSurface
    Column {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            GamePicker(state, vm)
            // Takes all free width, keeping the picker at the start and the actions at the end.
            Spacer(Modifier.weight(1f))
            // Stays disabled until state.canUndo is true.
            IconAction(stringResource(Res.string.undo), vm::undo, Modifier.testTag("undo"), enabled = state.canUndo) {
                UndoArrow(ink, Modifier.size(16.dp))
            }
            IconAction(stringResource(Res.string.spots_title), vm::openSpots, Modifier.testTag("spots")) {
                SavedFolder(ink, Modifier.size(16.dp))
            }
            // Share menu anchored to the share icon's own box.
            Box(contentAlignment = Alignment.TopStart) {
                IconAction(stringResource(Res.string.share_label), { shareMenu = true }, Modifier.testTag("share")) {
                    ShareGlyph(ink, Modifier.size(16.dp))
                }
                LedgerMenu(
                    expanded = shareMenu,
                    onDismiss = { shareMenu = false },
                    modifier = Modifier.exposeTestTags(),
                ) {
                    LedgerItem(stringResource(Res.string.share_text_label)) {
                        // Close the menu before sharing so it is not left open behind the share
                        // sheet.
                        shareMenu = false
                        Telemetry.event("share", "method" to "text")
                        share(text)
                    }
                    LedgerItem(stringResource(Res.string.share_image_label)) {
                        shareMenu = false
                        shareImageDialog = true
                    }
                }
            }
        }
        Spacer(Modifier.height(Space.sm))
    }
}
