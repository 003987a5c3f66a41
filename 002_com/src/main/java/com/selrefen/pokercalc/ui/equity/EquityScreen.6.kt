/*
 * Builds the equity screen's plain-text share summary and draws its board section. shareText reads
 * one EquityUiState and joins one line each for the game, board, dead cards, every player, the
 * method and the notes. BoardSection hands the same state and view model to both of
 * LedgerSection's layout lambdas.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.runtime.Composable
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

// Plain-text summary of the game, board, hands and equities, one entry per line.
@Composable
internal fun shareText(state: EquityUiState): String =
    buildList {
        add("${stringResource(Res.string.app_name)} · ${gameName(state.game)}")
        // Empty board slots are null; dropping them means a board with no cards adds no line.
        val board = state.board.filterNotNull()
        if (board.isNotEmpty()) add("${stringResource(Res.string.board)}: ${board.joinToString(" ")}")
        if (state.dead.isNotEmpty()) add("${stringResource(Res.string.dead_cards)}: ${state.dead.joinToString(" ")}")
        // A result computed for a different number of players is stale and not shown.
        val result = state.result?.takeIf { it.players.size == state.players.size }
        state.players.forEachIndexed { index, player ->
            val description =
                when {
                    // Range notation needs RANGE mode and a non-empty range; otherwise, cards that
                    // are all null read as a random hand.
                    state.effectiveMode(player) == InputMode.RANGE && !player.range.isEmpty -> player.range.toNotation()
                    player.cards.all { it == null } -> stringResource(Res.string.random_hand)
                    else -> player.cards.joinToString(" ") { it.cardText() }
                }
            // Stays empty when the result is missing or stale, so no dash or percentages appear.
            val eq =
                result?.players?.get(index)?.let {
                    " — ${formatPercent(it.equity)} (${stringResource(Res.string.win_value, formatPercent(it.win))}, " +
                        "${stringResource(Res.string.tie_value, formatPercent(it.tie))})"
                }.orEmpty()
            // A folded player gets the folded tag and never shows equity, even when the result has
            // an entry for that index.
            add("${playerLabel(state, index)}${if (player.folded) " (${stringResource(Res.string.folded)})" else ""}: " +
                "$description${if (player.folded) "" else eq}")
        }
        // The method line appears only with a result whose player count matches.
        if (result != null) add(methodText(result))
        // The leading newline leaves a blank line before the notes once the list is joined.
        if (state.notes.isNotBlank()) add("\n${state.notes}")
    }.joinToString("\n")

@Composable
internal fun BoardSection(
    state: EquityUiState,
    vm: EquityViewModel,
    highlighted: Boolean = false,
) {
    // Each lambda passes its own receiver scope on to the board helper.
    LedgerSection(
        title = stringResource(Res.string.board),
        highlighted = highlighted,
        content = { boardRowContent(state, vm, this) },
        columnContent = { boardColumnContent(state, vm, this) },
    )
}
