package com.selrefen.pokercalc.ui.bench

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.bench_graph_hint
import com.selrefen.pokercalc.resources.bench_next_card_hint
import com.selrefen.pokercalc.ui.board.RangeHistoryRow
import com.selrefen.pokercalc.ui.equity.BenchTab
import com.selrefen.pokercalc.ui.equity.ComboEquityList
import com.selrefen.pokercalc.ui.equity.DistributionSection
import com.selrefen.pokercalc.ui.equity.EquitySummary
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.InputMode
import com.selrefen.pokercalc.ui.equity.NextCardSection
import com.selrefen.pokercalc.ui.equity.PlayerInput
import com.selrefen.pokercalc.ui.equity.leadPlayer
import com.selrefen.pokercalc.ui.potodds.PotOddsUiState
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.range.RangeTags
import org.jetbrains.compose.resources.stringResource

@Composable
private fun studyBenchContent(
  state: EquityUiState,
  vm: EquityViewModel,
  potOdds: PotOddsUiState,
  potOddsVm: PotOddsViewModel,
  contentPadding: PaddingValues,
  wide: Boolean,
  modifier: Modifier,
) {
  BenchContent(
    state,
    vm,
    potOdds,
    potOddsVm,
    contentPadding,
    wide,
    modifier,
  )
}

/**
 * The tab index must be a valid position in tabs, or the lookup throws before setBenchTab is
 * called.
 */
private fun benchTabSelected(vm: EquityViewModel, tabs: List<BenchTab>, tab: Int) = vm.setBenchTab(tabs[tab])

@Composable
private fun benchNextCardPane(state: EquityUiState, vm: EquityViewModel) {
  if (state.nextCardAvailable) {
    NextCardSection(state, vm, open = true)
  } else {
    Hint(stringResource(Res.string.bench_next_card_hint))
  }
}

@Composable
private fun benchGraphPane(state: EquityUiState, vm: EquityViewModel) {
  // Cached per result and players; other state changes reuse the previous list instead of
  // recomputing it.
  val distributions = remember(state.result, state.players) { state.distributions() }
  // Сводка «первый №1 · далее …» — только для мультиуэя.
  if (state.players.size >= 3) EquitySummary(state, leadPlayer(state))
  // An empty distribution list shows only the hint, so the combo table never appears without the
  // graph.
  if (distributions.isNotEmpty()) {
    DistributionSection(state, distributions, vm, open = true)
    // Per-combo table is a deeper breakdown → Pro (free users still get the graph above).
    if (LocalProGate.current.allows(ProFeature.EQUITY_GRAPH)) {
      ComboEquityList(state = state, vm = vm, focus = state.focused)
    }
  } else {
    Hint(stringResource(Res.string.bench_graph_hint))
  }
}

/**
 * The tab index is used as a position in InputMode.entries, so tabs must be laid out in the enum's
 * declaration order; an index outside it throws IndexOutOfBoundsException.
 */
private fun rangeModeSelected(vm: EquityViewModel, player: Int, tab: Int) = vm.setMode(player, InputMode.entries[tab])

// ─── Ranges tab: редактор диапазонов ────────

private fun rangeIgnored(range: HandRange, tags: RangeTags) = Unit

private fun rangeLiveSet(vm: EquityViewModel, player: Int, range: HandRange, tags: RangeTags) =
  vm.setRangeLive(player, range, tags)

/**
 * The restored step goes to the player at index i, not to whichever player is focused.
 */
@Composable
private fun onBoardRangeHistory(player: PlayerInput, vm: EquityViewModel, i: Int) =
  RangeHistoryRow(player.history, player.range, onRestore = { vm.restoreRangeStep(i, it) })
