package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.rename_title
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.Sizes
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

/**
 * Меню настроек игрока; по тапу на имя открывается список, из него — диалог переименования.
 */
@Composable
fun PlayerMenu(
    index: Int,
    player: PlayerInput,
    state: EquityUiState,
    vm: EquityViewModel,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    openState: MutableState<Boolean> = remember { mutableStateOf(false) },
) {
    // The open flag comes from the caller so it can open or close the menu from outside, and it is
    // handed to the menu content so a chosen item can close it.
    var open by openState
    var renaming by remember { mutableStateOf(false) }
    Box(modifier) {
        // Имя игрока; тап открывает меню.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.heightIn(min = Sizes.target)
                .clickable { open = true }
                .testTag("p$index-menu")
                .padding(end = FloplineTokens.Space.xs),
        ) {
            // With weight(fill = false), a long name shrinks and ends in an ellipsis so the arrow
            // after it stays visible, while a short name keeps its natural width.
            Text(
                playerLabel(state, index),
                style = FloplineType.titleMd,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Text(" ▾", style = FloplineType.bodySm, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LedgerMenu(
            expanded = open,
            onDismiss = { open = false },
            modifier = Modifier.exposeTestTags(),
        ) { menuContent(compact, state, player, openState, vm, index, renaming) { renaming = it } }
    }
    // The rename dialog is drawn outside the menu Box and depends only on renaming, so it stays on
    // screen after the menu is dismissed.
    if (renaming) {
        TextDialog(
            title = stringResource(Res.string.rename_title),
            initial = player.name,
            singleLine = true,
            tag = "player-name",
            onSave = { vm.renamePlayer(index, it) },
            onDismiss = { renaming = false },
        )
    }
}
