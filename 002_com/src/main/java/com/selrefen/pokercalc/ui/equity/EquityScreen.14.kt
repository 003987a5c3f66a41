/*
 * Draws one player's compact row on the equity screen: a two-digit seat number, a color swatch,
 * the player menu, then either hole-card slots or a range label depending on the input mode, and
 * last the equity figure. Clicks go to the view model: a card slot opens the picker for that slot,
 * the range text opens the range editor, and a secondary click sets the shared `menu` state. In
 * range mode, when the player's tags apply to the range, a subrange equity line is drawn under the
 * row. The caller supplies `top` content drawn above the row and `lead`, which highlights the
 * figure.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.PlayerEquity
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.folded
import com.selrefen.pokercalc.resources.range_any
import com.selrefen.pokercalc.resources.range_any_pointer
import com.selrefen.pokercalc.ui.components.CardSlot
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.components.highlighter
import com.selrefen.pokercalc.ui.components.onSecondaryClick
import com.selrefen.pokercalc.ui.components.pointerAwareString
import com.selrefen.pokercalc.ui.range.SubrangeEquityLine
import com.selrefen.pokercalc.ui.range.subrangeStats
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerColors
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ColumnScope.CompactPlayerRow(
    top: @Composable () -> Unit,
    player: PlayerInput,
    mode: InputMode,
    state: EquityUiState,
    index: Int,
    menu: MutableState<Boolean>,
    colors: PokerColors,
    vm: EquityViewModel,
    equity: PlayerEquity?,
    lead: Boolean,
) {
    // Called inside the ColumnScope before the Row, so the caller's content stacks directly above
    // this player's row.
    top()
    // A secondary click only sets `menu` to true; PlayerMenu gets the same state object. Folded
    // players stay visible at 0.55 alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .onSecondaryClick { menu.value = true }
            .alpha(if (player.folded) 0.55f else 1f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index is zero-based, so one is added and the result padded to two characters: index
        // 0 shows "01" and index 11 shows "12".
        Text(
            "${index + 1}".padStart(2, '0'),
            color = colors.ink,
            style = FloplineType.sectionLabel,
        )
        Spacer(Modifier.width(Space.sm))
        Box(Modifier.size(10.dp).background(colors.player(index)))
        Spacer(Modifier.width(Space.xs))
        // The menu takes weight 1 of the leftover width. In range mode the label also has weight
        // 1, so the two split that space evenly.
        PlayerMenu(index, player, state, vm, Modifier.weight(1f), true, menu)
        Spacer(Modifier.width(Space.xs))

        if (mode == InputMode.CARDS) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.xs),
                verticalAlignment = Alignment.Top,
            ) {
                // Each slot is identified by player index and card position. It shows as selected
                // only while the open picker targets that exact slot. Test tags look like "p1-c0".
                player.cards.forEachIndexed { ci, c ->
                    val slot = Slot.Hole(index, ci)
                    // Hole cards shrink as the game deals more of them.
                    val cardSize = when (state.game) {
                        GameType.HOLDEM -> 32.dp
                        GameType.OMAHA -> 26.dp
                        GameType.OMAHA5 -> 22.dp
                        GameType.OMAHA6 -> 20.dp
                    }
                    CardSlot(
                        c,
                        size = cardSize,
                        selected = state.picker == slot,
                        testTag = "p$index-c$ci",
                    ) { vm.openPicker(slot) }
                }
            }
        } else {
            // An empty range shows the "any" text, which pointerAwareString picks from two
            // resources. Otherwise the range is shown in notation, cut to two lines with an
            // ellipsis.
            val label = if (player.range.isEmpty()) {
                pointerAwareString(Res.string.range_any, Res.string.range_any_pointer)
            } else {
                player.range.toNotation()
            }
            // Tapping the range text opens the range editor.
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .clickable { vm.openRangeEditor(index) }
                    .drawBehind {
                        // The underline runs one pixel above the bottom edge. Because drawBehind
                        // comes before padding in the chain, the line spans the full padded box.
                        drawLine(
                            colors.line,
                            Offset(0f, size.height - 1f),
                            Offset(size.width, size.height - 1f),
                            1f,
                        )
                    }
                    .padding(start = Space.sm, top = Space.xs, bottom = Space.xs)
                    .testTag("p$index-range-edit"),
                style = FloplineType.monoMd,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Spacer(Modifier.width(Space.sm))
        // The order matters: folded wins over any equity value, and a missing result shows a dash.
        val text = when {
            player.folded -> stringResource(Res.string.folded)
            equity != null -> equity.equity.formatEquity(state.showOdds)
            else -> "—"
        }
        val figureStyle =
            if (player.folded) FloplineType.bodySm else FloplineType.figureMd
        // `lead` is checked first, so a leading player always gets the on-accent color. Otherwise
        // only a known equity for a player still in the hand uses ink, and everything else is
        // muted.
        val color = when {
            lead -> colors.onAccent
            equity != null && !player.folded -> colors.ink
            else -> colors.muted
        }
        // The minimum width keeps figures aligned across rows. While a calculation runs, the
        // previous value stays visible at 0.6 alpha instead of being cleared.
        Text(
            text,
            modifier = Modifier
                .widthIn(min = 72.dp)
                .alpha(if (state.calculating) 0.6f else 1f)
                .highlighter(lead, colors.accent),
            color = color,
            style = figureStyle,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
    }

    // Subrange equity line.
    if (mode == InputMode.RANGE && !player.tags.isEmptyFor(player.range)) {
        // Only use the result's breakdown while it still matches the current players.
        val breakdown = state.result
            ?.takeIf { it.players.size == state.players.size }
            ?.ranges
            ?.getOrNull(index)
        // `breakdown` is null when there is no result, the player count has changed, or the index
        // is past the result's ranges. subrangeStats is given it as is.
        val stats = subrangeStats(player.range, player.tags, breakdown)
        SubrangeEquityLine(
            stats,
            state.subrangeNames,
            Modifier
                .padding(start = 40.dp, bottom = Space.xs)
                .testTag("p$index-subranges"),
            state.showOdds,
        )
    }
}

/**
 * A file-level alias so the row can write Space.sm and Space.xs instead of the full token path.
 */
private val Space = FloplineTokens.Space
