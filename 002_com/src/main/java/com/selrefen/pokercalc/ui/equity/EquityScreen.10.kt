/*
 * Builds the input half of the equity screen as lazy-list items: a header, optional notes, the
 * board, an optional next-card tool, one row per player, a controls row and an optional
 * distribution section. equityInputsLazyContent is the entry point. It picks which items appear
 * from the UI state and the withTools flag, and passes the same state and view model into each
 * section. The controls row draws a thin rule along its top and shows add-player only while the
 * table is below the game's player limit.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.add_player
import com.selrefen.pokercalc.resources.clear_all
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import org.jetbrains.compose.resources.stringResource

private val space = FloplineTokens.Space

@Composable
private fun LazyItemScope.equityInputsGuideItem(
    state: EquityUiState,
    vm: EquityViewModel,
    guide: GuideTarget,
) {
    // The board is highlighted only when the guide points at BOARD; any other target renders it
    // plainly.
    BoardSection(state, vm, highlighted = guide == GuideTarget.BOARD)
}

@Composable
private fun LazyItemScope.equityInputsNextCardItem(state: EquityUiState, vm: EquityViewModel) {
    NextCardSection(state, vm)
}

/**
 * The index is ignored and each row is keyed by the player's id, so a row keeps its Compose state
 * when players are added or removed. Ids must be unique within the list, because lazy lists reject
 * duplicate keys.
 */
private fun playerKey(
    i: Int,
    p: PlayerInput,
): Any = p.id

// One-pixel-high rule along the top edge.
private fun DrawScope.drawInkRule(inkColor: Color) {
    // The height is 1dp converted at the current density, so on a density-3 screen the rule is 3px
    // tall; the full draw width is kept.
    drawRect(color = inkColor, size = size.copy(height = 1.dp.toPx()))
}

@Composable
private fun addIcon(inkColor: Color) {
    // A 14dp glyph plus an xs gap sits ahead of the button's label.
    LineIconView(LineIcon.ADD, inkColor, Modifier.size(14.dp))
    Spacer(Modifier.width(space.xs))
}

@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun FlowRowScope.equityInputsFlowActions(
    state: EquityUiState,
    vm: EquityViewModel,
    inkColor: Color,
) {
    // With maxPlayers 6 and six players the add button disappears, and it returns once a player is
    // removed.
    if (state.players.size < state.game.maxPlayers) {
        FrameAction(
            label = stringResource(Res.string.add_player),
            onClick = remember(vm) { vm::addPlayer },
            modifier = Modifier.testTag("add-player"),
        ) { addIcon(inkColor) }
    }
    // Notes get their own list item once filled in; until then only the button is shown.
    if (state.notes.isBlank()) {
        NotesButton(state, vm)
    }
    // This weighted spacer takes the leftover width on its line, pushing clear-all to the end of
    // the row.
    Spacer(Modifier.weight(1f))
    FrameAction(
        label = stringResource(Res.string.clear_all),
        onClick = remember(vm) { vm::clearAll },
        modifier = Modifier.testTag("clear-all"),
    )
}

@Composable
private fun LazyItemScope.equityInputsControlsItem(
    inkColor: Color,
    state: EquityUiState,
    vm: EquityViewModel,
) {
    FlowRow(
        modifier =
            Modifier
                .fillMaxWidth()
                .drawBehind(
                    remember(inkColor) {
                        {
                            drawInkRule(inkColor)
                        }
                    },
                ).padding(vertical = space.md),
        horizontalArrangement = Arrangement.spacedBy(space.sm),
        verticalArrangement = Arrangement.spacedBy(space.sm),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        equityInputsFlowActions(state, vm, inkColor)
    }
}

@Composable
private fun LazyItemScope.equityInputsDistributionItem(
    state: EquityUiState,
    distributions: List<Pair<String, List<Entry>>>,
    vm: EquityViewModel,
) {
    DistributionSection(state, distributions, vm)
}

private fun LazyListScope.equityInputsLazyContent(
    state: EquityUiState,
    withTools: Boolean,
    distributions: List<Pair<String, List<Entry>>>,
    vm: EquityViewModel,
    guide: GuideTarget,
    compactRows: Boolean,
    lead: Int?,
    inkColor: Color,
) {
    item { equityInputsHeaderItem(state, vm) }

    // This check is the inverse of the isBlank check in the controls row, so notes appear either
    // as this item or as a button, never both.
    if (state.notes.isNotBlank()) {
        item { equityInputsNotesItem(state, vm) }
    }

    item { equityInputsGuideItem(state, vm, guide) }

    // The next-card tool needs both the tools flag and the state saying a next card can be shown.
    if (withTools && state.nextCardAvailable) {
        item { equityInputsNextCardItem(state, vm) }
    }

    itemsIndexed(state.players, key = ::playerKey) { i, p ->
        equityInputsPlayerItem(state.players, i, p, compactRows, state, vm, lead, guide)
    }

    item { equityInputsControlsItem(inkColor, state, vm) }

    if (withTools && distributions.isNotEmpty()) {
        // A fixed key keeps this section's identity stable as the player rows above it change.
        item(key = "distribution") { equityInputsDistributionItem(state, distributions, vm) }
    }
}
