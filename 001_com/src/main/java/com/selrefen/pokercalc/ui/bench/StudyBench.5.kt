package com.selrefen.pokercalc.ui.bench

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.bench_on_board_flop_hint
import com.selrefen.pokercalc.resources.bench_on_board_range_hint
import com.selrefen.pokercalc.resources.bench_tab_on_board
import com.selrefen.pokercalc.resources.board_breakdown_hint
import com.selrefen.pokercalc.resources.board_breakdown_title
import com.selrefen.pokercalc.resources.street_preflop
import com.selrefen.pokercalc.ui.board.BoardAnalysisPanel
import com.selrefen.pokercalc.ui.board.BoardFilter
import com.selrefen.pokercalc.ui.board.PreflopPanel
import com.selrefen.pokercalc.ui.components.CardSlot
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.InputMode
import com.selrefen.pokercalc.ui.equity.playerLabel
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.pro.ProFrameAction
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

private val Space = FloplineTokens.Space

// Board pane of the study bench: the board cards, the preflop or range hint, and the board
// analysis for the focused player.
@Composable
private fun OnBoardPane(
    state: EquityUiState,
    vm: EquityViewModel,
    contentPadding: PaddingValues,
    breakdown: BoardBreakdown?,
    filter: BoardFilter,
    showTitle: Boolean,
) {
    val index = state.focused
    // The focused index must be a valid index into players, or this throws.
    val player = state.players[index]
    // Empty board slots are dropped, so this list holds only dealt cards and is empty preflop; it
    // drives the preflop branch below and is passed to the filter.
    val board = state.board.filterNotNull()
    // The board breakdown is a Pro feature; without it only the hint and the paywall action are shown.
    val allowed = LocalProGate.current.allows(ProFeature.BOARD_BREAKDOWN)
    Column(Modifier.fillMaxSize().padding(top = contentPadding.calculateTopPadding())) {
        // Title naming the player this pane analyzes, followed by the board cards.
        if (showTitle) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Space.gutterPhone, vertical = Space.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title takes the leftover width and is cut to one line, so the board cards
                // beside it keep their size.
                Text(
                    stringResource(Res.string.board_breakdown_title, playerLabel(state, index)),
                    style = FloplineType.titleMd,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Space.xxs), verticalAlignment = Alignment.Top) {
                    for (c in board) CardSlot(card = c, size = 22.dp)
                }
                // Before any card is dealt, the preflop label stands in for the board cards.
                if (board.isEmpty()) {
                    Text(stringResource(Res.string.street_preflop), style = FloplineType.monoMd, color = PokerTheme.colors.muted)
                }
            }
        }
        // Only the top inset is applied to the whole column; the bottom inset goes to the panels
        // that take the remaining height, not to the short hints.
        val bottom = PaddingValues(bottom = contentPadding.calculateBottomPadding())
        // Branch order sets priority: a player without a usable Hold'em range gets the range hint
        // before the Pro check, so the paywall appears only for a player whose range could be
        // broken down, even preflop.
        when {
            state.game != GameType.HOLDEM || state.effectiveMode(player) != InputMode.RANGE || player.range.isEmpty -> {
                // Only a non-empty Hold'em range can be broken down on the board.
                Hint(
                    stringResource(Res.string.bench_on_board_range_hint, playerLabel(state, index)),
                    Modifier.padding(horizontal = Space.gutterPhone),
                )
            }
            !allowed -> Column(Modifier.padding(horizontal = Space.gutterPhone)) {
                Hint(stringResource(Res.string.board_breakdown_hint))
                ProFrameAction(
                    ctaTitle = stringResource(Res.string.bench_tab_on_board),
                    feature = ProFeature.BOARD_BREAKDOWN,
                    origin = "bench-on-board-pro",
                    onClick = {},
                )
            }
            // Dealing uses the flop subset from the current state, the same one shown in the
            // panel.
            board.isEmpty() -> PreflopPanel(
                range = player.range,
                subset = state.flopSubset,
                onSubset = vm::setFlopSubset,
                onDeal = { vm.dealRandomFlop(state.flopSubset) },
                modifier = Modifier.weight(1f).padding(bottom),
            )
            // A dealt board with no breakdown yet shows the flop hint instead of an empty panel.
            breakdown == null -> Hint(
                stringResource(Res.string.bench_on_board_flop_hint),
                Modifier.padding(horizontal = Space.gutterPhone),
            )
            else -> BoardAnalysisPanel(
                breakdown = breakdown,
                baseRange = player.range,
                rangeBreakdown = state.result
                    ?.takeIf { it.players.size == state.players.size }
                    ?.ranges?.getOrNull(index),
                filter = filter,
                subrangeNames = state.subrangeNames,
                onKeepFiltered = {
                    val (filteredRange, filteredTags) = filter.keep(
                        player.range, player.tags, breakdown, board,
                        CardBits.of(state.usedCardsExcept(index)),
                    )
                    vm.keepRange(index, filteredRange, filteredTags)
                    filter.clear()
                },
                modifier = Modifier.weight(1f).padding(bottom),
                actions = { OnBoardPaneActions(player, vm, index) },
            )
        }
    }
}
