/*
 * Draws the equity screen's top bar: a game picker, then undo, spots and share actions, with a
 * share menu that can open a share-image dialog. Share requests can also arrive as app-wide
 * commands. Those are collected here and claimed with take, then sent to the same actions the menu
 * uses. The image path goes through the pro gate first. Whether the menu and the image dialog are
 * open is kept in local remembered state.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.share_label
import com.selrefen.pokercalc.resources.spots_title
import com.selrefen.pokercalc.resources.undo
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.rememberShareText
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import org.jetbrains.compose.resources.stringResource

private val Spacing = FloplineTokens.Space

@Composable
internal fun Header(state: EquityUiState, vm: EquityViewModel) {
    var shareMenu by remember { mutableStateOf(false) }
    var shareImageDialog by remember { mutableStateOf(false) }
    // The dialog is composed whenever the flag is set, and its dismiss callback clears the flag.
    if (shareImageDialog) ShareImageDialog(state) { shareImageDialog = false }
    val share = rememberShareText()
    // Recomputed from state on every recomposition, so the command path and the menu share the
    // same current text.
    val shareText = shareText(state)
    val gate = LocalProGate.current
    // Commands dispatched via [AppCommands] are consumed here and routed to the
    // same actions as the share menu.
    val pending by AppCommands.pending.collectAsState(null)
    // Keyed on pending, so the effect restarts each time the pending command changes. Each branch
    // acts only when take returns true for that command.
    LaunchedEffect(pending) {
        when (pending) {
            AppCommand.SHARE_IMAGE -> if (AppCommands.take(AppCommand.SHARE_IMAGE)) {
                // The dialog flag is set only inside gate.run for SHARE_IMAGE, never directly.
                gate.run(ProFeature.SHARE_IMAGE) { shareImageDialog = true }
            }
            AppCommand.SHARE_TEXT -> if (AppCommands.take(AppCommand.SHARE_TEXT)) {
                Telemetry.event("share", "method" to "text"); share(shareText)
            }
            else -> Unit
        }
    }
    val ink = MaterialTheme.colorScheme.onSurface
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GamePicker(state, vm)
            // The weighted spacer takes the free width and pushes the action icons to the row's
            // end.
            Spacer(Modifier.weight(1f))
            val undo = stringResource(Res.string.undo)
            // state.canUndo is passed through with the undo action.
            IconAction(undo, vm::undo, Modifier.testTag("undo"), state.canUndo) {
                undoIcon(ink, state)
            }
            val spots = stringResource(Res.string.spots_title)
            IconAction(spots, vm::openSpots, Modifier.testTag("spots")) { spotsIcon(ink) }
            // The Box holds the share button and the LedgerMenu together.
            Box {
                val shareLabel = stringResource(Res.string.share_label)
                IconAction(shareLabel, { shareMenu = true }, Modifier.testTag("share")) { shareIcon(ink) }
                LedgerMenu(expanded = shareMenu, { shareMenu = false }, Modifier.exposeTestTags()) {
                    // The items get the current flags plus a setter lambda, so a menu choice can
                    // open the image dialog.
                    shareMenuItems(gate, share, shareText, shareMenu, shareImageDialog) { shareImageDialog = it }
                }
            }
        }
        Spacer(Modifier.height(Spacing.sm))
    }
}
