package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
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

internal val Space_2 = FloplineTokens.Space

/**
 * Appends the equity inputs to the given lazy list in a fixed order: header, notes, a further
 * section, next card, one row per player, the action row, then distribution.
 */
private fun equityInputsColumn(
    state: EquityUiState,
    withTools: Boolean,
    distributions: List<PlayerDistribution>,
    vm: EquityViewModel,
    guide: GuideTarget,
    bench: Boolean,
    compactRows: Boolean,
    lead: Int?,
    ruleColor: Color,
    inkColor: Color,
    lazyColumn: LazyListScope,
) {
    lazyColumn.item { equityInputsItem0(state, vm) }
    // Non-blank notes get their own item. When notes are blank, the action row shows a notes
    // button instead, so exactly one of the two appears.
    if (state.notes.isNotBlank()) {
        lazyColumn.item { equityInputsItem1(state, vm) }
    }
    lazyColumn.item { equityInputsItem2(state, vm, guide, bench) }
    if (withTools && state.nextCardShown) {
        lazyColumn.item { NextCardSection(state, vm) }
    }
    // Rows are keyed by player id so each row keeps its state when players are added or removed.
    // The index is still passed to the row.
    lazyColumn.itemsIndexed(state.players, key = { _, player -> player.id }) { index, player ->
            PlayerRow(
                player = player,
                index = index,
                compact = compactRows,
                state = state,
                vm = vm,
                lead = lead,
                bench = bench,
                guide = guide,
            )
        }
    lazyColumn.item {
        FlowRow(
            Modifier.fillMaxWidth()
                .drawBehind {
                    // Hairline rule along the top edge of the action row.
                    val stroke = 1.dp.toPx()
                    // The modifier comes before the padding, so the rule spans the full width and
                    // sits above the top padding.
                    drawRect(
                        color = ruleColor,
                        size = size.copy(height = stroke),
                    )
                }
                .padding(vertical = Space_2.md),
            verticalArrangement = Arrangement.spacedBy(Space_2.sm),
            horizontalArrangement = Arrangement.spacedBy(Space_2.sm),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The add button disappears once the player count reaches the game's maximum.
            if (state.players.size < state.game.maxPlayers) {
                FrameAction(
                    label = stringResource(Res.string.add_player),
                    onClick = vm::addPlayer,
                    icon = {
                        LineIconView(
                            LineIcon.ADD,
                            inkColor,
                            Modifier.size(14.dp),
                        )
                        Spacer(Modifier.width(Space_2.xs))
                    },
                    modifier = Modifier.testTag("add-player"),
                )
            }
            if (state.notes.isBlank()) {
                NotesButton(state, vm)
            }
            // The weighted spacer pushes clear-all to the end of its line.
            Spacer(Modifier.weight(1f))
            FrameAction(stringResource(Res.string.clear_all), vm::clearAll, modifier = Modifier.testTag("clear-all"))
        }
    }
    if (withTools && distributions.isNotEmpty()) {
        lazyColumn.item(key = "distribution") {
            DistributionSection(state, distributions, vm)
        }
    }
}
