package com.selrefen.pokercalc.ui.bench

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.bench_cards_hint
import com.selrefen.pokercalc.resources.bench_omaha_hint
import com.selrefen.pokercalc.resources.mode_cards
import com.selrefen.pokercalc.resources.mode_range
import com.selrefen.pokercalc.ui.board.HitStatsScreen
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.InputMode
import com.selrefen.pokercalc.ui.equity.playerLabel
import com.selrefen.pokercalc.ui.range.RangeEditorScreen
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

private val Space = FloplineTokens.Space

// Range pane for the focused player: its label, the cards/range mode switch (Hold'em only), and
// the range editor, hit statistics or hint that follows from the game and mode.
@Composable
private fun RangePane(
    state: EquityUiState,
    vm: EquityViewModel,
    contentPadding: PaddingValues,
    highlight: Map<Int, Color>,
) {
    // state.focused must be a valid index into players, or the lookup throws.
    val index = state.focused
    val player = state.players[index]
    // The effective mode, not a stored field, picks both the switch's selection and which body is
    // shown below.
    val mode = state.effectiveMode(player)
    val colors = PokerTheme.colors
    // Only the top inset is used here. The bottom inset goes to the body below as content padding,
    // so its content can scroll clear of it.
    Column(modifier = Modifier.fillMaxSize().padding(top = contentPadding.calculateTopPadding())) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = Space.gutterPhone,
                    end = Space.gutterPhone,
                    top = Space.sm,
                    bottom = Space.xs,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The swatch colour is chosen by seat index, not player id.
            Box(Modifier.size(10.dp).background(colors.player(index)))
            Spacer(Modifier.width(Space.sm))
            Text(
                playerLabel(state, index),
                style = FloplineType.titleLg,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).testTag("bench-range-title"),
            )
            if (state.game == GameType.HOLDEM) {
                // Every entry other than CARDS gets the range label.
                val modeLabels =
                    InputMode.entries.map { m ->
                        stringResource(if (m == InputMode.CARDS) Res.string.mode_cards else Res.string.mode_range)
                    }
                // selected uses the ordinal because labels and testTags are built from
                // InputMode.entries in the same order. Each index therefore matches a label,
                // giving tags such as "bench-cards".
                SegmentedControl(
                    labels = modeLabels,
                    selected = mode.ordinal,
                    onSelect = { rangePaneSelectMode(vm, index, it) },
                    modifier = Modifier.width(180.dp),
                    testTags = InputMode.entries.map { "bench-${it.name.lowercase()}" },
                    textStyle = FloplineType.labelMd,
                )
            }
        }
        if (state.game != GameType.HOLDEM) {
            Hint(stringResource(Res.string.bench_omaha_hint), Modifier.padding(horizontal = Space.gutterPhone))
        } else if (mode == InputMode.RANGE) {
            // Keyed on both seat index and player id, so the editor's remembered state is dropped
            // when focus moves to another seat or the seat holds a different player.
            key(index, player.id) {
                RangeEditorScreen(
                    playerName = playerLabel(state, index),
                    range = player.range,
                    blockedMask = state.usedCardsExcept(index),
                    onRangeChange = { r, t -> rangePaneTagRange(r, t) },
                    onPickManually = { },
                    contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding()),
                    userRanges = state.userRanges,
                    onSaveRange = vm::saveUserRange,
                    onDeleteRange = vm::deleteUserRange,
                    breakdownOf = { r -> vm.rangeBreakdown(index, r) },
                    handRanking = state.handRanking,
                    onHandRankingChange = vm::setHandRanking,
                    tags = player.tags,
                    activeCount = state.activeCount,
                    subrangeNames = state.subrangeNames,
                    onSubrangeNamesChange = vm::setSubrangeNames,
                    showResetAll = true,
                    onMultiTag = { m, t -> rangePaneEditRange(vm, index, m, t) },
                    onConvertToRange = { },
                    highlightTags = highlight,
                )
            }
        } else if (state.hitsAvailable(player)) {
            // Unset board slots are null and dropped, so a partial board passes fewer cards. The
            // blocked set is the same one the range editor gets, wrapped in CardBits.
            HitStatsScreen(
                playerName = playerLabel(state, index),
                myCards = state.handOf(player),
                board = state.board.filterNotNull(),
                blockedMask = CardBits.of(state.usedCardsExcept(index)),
                allOddsMode = state.showOdds,
                modifier = null,
                contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding()),
            )
        } else {
            // This is the Hold'em cards-mode fallback when hits are not available for this player.
            Hint(
                stringResource(Res.string.bench_cards_hint, playerLabel(state, index)),
                Modifier.padding(horizontal = Space.gutterPhone),
            )
        }
    }
}
