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
import androidx.compose.ui.geometry.Size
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

private val space = FloplineTokens.Space

/** Ledger row for one seat: number, colour swatch, name menu, cards or range, and equity. */
@Composable
private fun ColumnScope.CompactPlayerRow(
    top: @Composable () -> Unit,
    bench: Boolean,
    vm: EquityViewModel,
    index: Int,
    focused: Boolean,
    colors: com.selrefen.pokercalc.ui.theme.PokerColors,
    player: PlayerInput,
    mode: InputMode,
    state: EquityUiState,
    menu: MutableState<Boolean>,
    equity: PlayerEquity?,
    isLead: Boolean,
) {
    top()
    // In bench mode the whole row is a focus target with a tonal fill. Outside bench mode it gets
    // no extra modifiers. The secondary-click menu and fold dimming apply in both modes.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .then(
                if (bench)
                    Modifier
                        .clickable { vm.focusPlayer(index) }
                        .background(if (focused) colors.tonal else colors.paper.copy(alpha = 0f))
                        .drawBehind {
                            // The 3dp seat-coloured edge marks focus and is drawn only for the
                            // focused row.
                            if (focused)
                                drawRect(
                                    colors.player(index),
                                    size = Size(3.dp.toPx(), size.height),
                                )
                        }
                        .padding(start = space.sm, end = space.xs)
                        .testTag("p$index-focus")
                else Modifier,
            )
            .onSecondaryClick { menu.value = true }
            .alpha(if (player.folded) 0.55f else 1f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Seat numbers are one-based and zero-padded to two digits: index 0 shows "01" and index 9
        // shows "10".
        Text((index + 1).toString().padStart(2, '0'), style = FloplineType.monoMd, color = colors.ink)
        Spacer(Modifier.width(space.sm))
        Box(
            Modifier
                .size(10.dp)
                .background(colors.player(index)),
        )
        Spacer(Modifier.width(space.xs))
        PlayerMenu(
            index, player, state, vm,
            Modifier.weight(1f),
            true,
            menu,
        )
        Spacer(Modifier.width(space.xs))
        if (mode == InputMode.CARDS) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(space.xs),
                verticalAlignment = Alignment.Top,
            ) {
                player.cards.forEachIndexed { ci, card ->
                    val slot = Slot.Hole(index, ci)
                    // Card size shrinks as the game deals more hole cards: 2×32dp for Hold'em up
                    // to 6×20dp for six-card Omaha. The `when` has no else, so any new `GameType`
                    // needs its own size here.
                    val size = when (state.game) {
                        GameType.HOLDEM -> 32.dp
                        GameType.OMAHA -> 26.dp
                        GameType.OMAHA5 -> 22.dp
                        GameType.OMAHA6 -> 20.dp
                    }
                    CardSlot(
                        card = card,
                        size = size,
                        selected = state.picker == slot,
                        label = "p$index-c$ci",
                        onClick = { vm.openPicker(slot) },
                    )
                }
            }
        } else {
            val text = if (player.range.isEmpty()) {
                pointerAwareString(Res.string.range_any, Res.string.range_any_pointer)
            } else player.range.toNotation()
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        // On the bench a tap focuses the seat instead of opening the range editor.
                        if (bench) vm.focusPlayer(index) else vm.openRangeEditor(index)
                    }
                    .drawBehind {
                        // Unlike the row's focus edge, this stripe is drawn whether or not the
                        // seat is focused.
                        val stripe = 3.dp.toPx()
                        drawRect(color = colors.player(index), size = Size(stripe, size.height))
                    }
                    .padding(start = space.sm, top = space.xs, bottom = space.xs)
                    .testTag("p$index-range-edit"),
                style = FloplineType.monoMd,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(space.sm))
        // Folded takes precedence over a computed equity, and a dash stands in until an equity
        // exists.
        val cellText = when {
            player.folded -> stringResource(Res.string.folded)
            equity != null -> equity.equity.formatEquity(state.showOdds)
            else -> "—"
        }
        val cellStyle =
            if (player.folded) FloplineType.bodySm else FloplineType.figureMd
        // `isLead` is checked first, so a leading seat gets the on-accent colour even if it is
        // folded. Otherwise only a live seat with an equity uses ink.
        val cellColor = when {
            isLead -> colors.onAccent
            equity != null && !player.folded -> colors.ink
            else -> colors.muted
        }
        Text(
            text = cellText,
            modifier = Modifier
                .widthIn(min = 72.dp)
                .alpha(if (state.calculating) 0.6f else 1f)
                .highlighter(isLead, colors.accent),
            style = cellStyle, color = cellColor, textAlign = TextAlign.End,
            maxLines = 1,
        )
    }
    // The subrange line appears only in range mode and only when this seat's tags are not empty
    // for its current range. Otherwise the row has no second line.
    if (
        mode == InputMode.RANGE && !player.tags.isEmptyFor(player.range)
    ) {
        // A result only describes this seat while its player count matches the current table.
        val breakdown = state.result
            ?.takeIf { it.players.size == state.players.size }
            ?.ranges?.getOrNull(index)
        // `breakdown` is null when there is no result or the player count has changed, and
        // `subrangeStats` still runs with it.
        val sub = subrangeStats(
            player.range, player.tags, breakdown,
        )
        SubrangeEquityLine(
            sub, state.subrangeNames,
            Modifier
                .padding(start = 40.dp, bottom = space.xs)
                .testTag("p$index-subranges"),
            state.showOdds,
        )
    }
}
