/*
 * Builds a plain-text summary of an equity state for sharing and draws the board-card section of
 * the screen. shareText collects one line each for the game, board, dead cards and each player,
 * then adds the method text, notes and a trailing line, and joins them with newlines. BoardSection
 * gives LedgerSection two layouts. Each layout holds five CardPickers bound to board slots 0 to 4,
 * and each picker reads its card from state.board and passes the dead cards and the view model
 * along.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.app_name
import com.selrefen.pokercalc.resources.board
import com.selrefen.pokercalc.resources.dead_cards
import com.selrefen.pokercalc.resources.folded
import com.selrefen.pokercalc.resources.random_hand
import com.selrefen.pokercalc.resources.tie_value
import com.selrefen.pokercalc.resources.win_value
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.formatPercent
import org.jetbrains.compose.resources.stringResource

/** Plain-text summary of the board, the hands and their equities. */
@Composable
private fun shareText(state: EquityUiState): String {
    val lines = ArrayList<String>()
    lines.add("${stringResource(Res.string.app_name)} · ${gameName(state.game)}")
    // Empty board slots are null and are dropped, so a flop-only board prints just three cards.
    val board = state.board.filterNotNull()
    if (board.isNotEmpty()) lines.add("${stringResource(Res.string.board)}: ${board.joinToString(" ")}")
    if (state.dead.isNotEmpty()) lines.add("${stringResource(Res.string.dead_cards)}: ${state.dead.joinToString(" ")}")
    // The result is used only when it holds as many entries as there are players; with three
    // players and a two-entry result, no equity is printed, and get(i) cannot go out of range.
    val result = state.result?.takeIf { it.players.size == state.players.size }
    state.players.forEachIndexed { i, p ->
        val hand = if (state.effectiveMode(p) == InputMode.RANGE && !p.range.isEmpty) {
            // A player in range mode whose range is not empty is shown in range notation instead
            // of cards.
            p.range.toNotation()
        } else if (p.cards.all { it == null }) {
            // Only when every card slot is null does the player count as a random hand.
            stringResource(Res.string.random_hand)
        } else {
            // Each known card is its rank symbol plus the first letter of its lowercased suit enum
            // name, so a suit named HEARTS gives "h"; unknown slots print "?".
            p.cards.joinToString(" ") { c ->
                c?.let { "${it.rank.symbol}${it.suit.name.lowercase().first()}" } ?: "?"
            }
        }
        // Equity, win and tie are formatted as percentages; with no usable result this becomes an
        // empty string.
        val eq = result?.players?.get(i)?.let {
            " — ${formatPercent(it.equity)} (${stringResource(Res.string.win_value, formatPercent(it.win))}, ${stringResource(Res.string.tie_value, formatPercent(it.tie))})"
        }.orEmpty()
        val label = playerLabel(state, i) + if (p.folded)
            " (${stringResource(Res.string.folded)})" else ""
        // A folded player gets the folded suffix on the label and never gets equity text, even
        // when the result has it.
        lines.add("$label: $hand${if (p.folded) "" else eq}")
    }
    // The method line is added only when the result passed the player-count check above.
    result?.let { lines.add(methodText(it)) }
    // Notes are preceded by a blank line and are skipped when they are blank.
    if (state.notes.isNotBlank()) lines.add("\n${state.notes}")
    lines.add("\nequityshare.example")
    return lines.joinToString("\n")
}

/** Board cards. */
@Composable
private fun BoardSection(
    state: EquityUiState,
    vm: EquityViewModel,
    highlighted: Boolean = false,
    bench: Boolean = false,
) {
    // The row layout places five plain pickers. The column layout wraps them in a Row and gives
    // each one board size and a bottom ledge.
    LedgerSection(
        title = stringResource(Res.string.board),
        highlighted = highlighted,
        row = {
            CardPicker(
                target = PickerTarget.Board(0), current = state.board.getOrNull(0), dead = state.dead, vm = vm,
                cardLayout = BoardCardLayout.Row,
            )
            CardPicker(
                target = PickerTarget.Board(1), current = state.board.getOrNull(1), dead = state.dead, vm = vm,
                cardLayout = BoardCardLayout.Row,
            )
            CardPicker(
                target = PickerTarget.Board(2), current = state.board.getOrNull(2), dead = state.dead, vm = vm,
                cardLayout = BoardCardLayout.Row,
            )
            CardPicker(
                target = PickerTarget.Board(3), current = state.board.getOrNull(3), dead = state.dead, vm = vm,
                cardLayout = BoardCardLayout.Row,
            )
            CardPicker(
                target = PickerTarget.Board(4), current = state.board.getOrNull(4), dead = state.dead, vm = vm,
                cardLayout = BoardCardLayout.Row,
            )
        },
        column = {
            // One row of five board cards; turn and river dim on the bench.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Each picker has weight 1f, so all five share the width equally, and SpaceBetween
                // spreads out any space left over.
                for (i in 0..2) {
                    CardPicker(
                        PickerTarget.Board(i), state.board.getOrNull(i), state.dead, vm,
                        size = CardSize.Board,
                        cardLayout = BoardCardLayout.Row,
                        ledge = Align.Bottom, modifier = Modifier.weight(1f),
                    )
                }
                // Indices 3 and 4 are the only pickers that receive dim, which follows bench.
                for (i in 3..4) {
                    CardPicker(
                        PickerTarget.Board(i), state.board.getOrNull(i), state.dead, vm,
                        size = CardSize.Board,
                        cardLayout = BoardCardLayout.Row,
                        ledge = Align.Bottom, dim = bench, modifier = Modifier.weight(1f),
                    )
                }
            }
        },
    )
}
