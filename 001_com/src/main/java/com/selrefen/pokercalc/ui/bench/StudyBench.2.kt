package com.selrefen.pokercalc.ui.bench

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.engine.BoardAnalysis
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.withCustom
import com.selrefen.pokercalc.ui.board.BoardFilter
import com.selrefen.pokercalc.ui.board.filterColor
import com.selrefen.pokercalc.ui.components.InkRule
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.equity.BenchTab
import com.selrefen.pokercalc.ui.equity.EquityPart
import com.selrefen.pokercalc.ui.equity.EquityScreen
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.InputMode
import com.selrefen.pokercalc.ui.potodds.PotOddsScreen
import com.selrefen.pokercalc.ui.potodds.PotOddsUiState
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType

private val Space = FloplineTokens.Space

@Composable
private fun BenchContent(
    state: EquityUiState,
    vm: EquityViewModel,
    potOdds: PotOddsUiState,
    potOddsVm: PotOddsViewModel,
    contentPadding: PaddingValues,
    wide: Boolean,
    modifier: Modifier,
) {
    // A request to open a player's range editor focuses that player here and closes the request.
    LaunchedEffect(state.rangeEditor) {
        state.rangeEditor?.let { vm.focusPlayer(it) ; vm.closeRangeEditor() }
    }
    // On-board: the analysis only makes sense while the player it belongs to is the focused one.
    // On a phone it opens the dock's ON BOARD tab; the board READ itself lives here either way.
    LaunchedEffect(state.boardAnalysis) {
        state.boardAnalysis?.let {
            vm.focusPlayer(it)
            // When wide, the ON BOARD column is always drawn, so only the phone needs its tab
            // switched.
            if (!wide) vm.setBenchTab(BenchTab.ON_BOARD)
            vm.closeBoardAnalysis()
        }
    }

    // ── ON BOARD, for the focused player ─────────────────────────────────
    // one breakdown serves the range pane (which hands land) and the ON BOARD pane (the reading,
    // the filter and the groups) — they're the same numbers.
    val focused = state.focused
    val focusedPlayer = state.players[focused]
    val board = state.board.filterNotNull()
    // The focused seat's own cards are left out, so only the other players' and board cards count
    // as dead.
    val dead = CardBits.of(state.usedCardsExcept(focused))
    val analysable = state.effectiveMode(focusedPlayer) == InputMode.RANGE &&
        !focusedPlayer.range.isEmpty && board.size >= 3 && state.game == GameType.HOLDEM
    // The breakdown is computed either way; the gate only decides whether the range pane is lit.
    val onBoardAllowed = LocalProGate.current.allows(ProFeature.BOARD_BREAKDOWN)
    // analysable is a key so that switching input mode, emptying the range or leaving hold'em
    // recomputes the breakdown, which is then null.
    val breakdown = remember(
        focusedPlayer.range, board, dead, analysable, state.customCategories,
    ) {
        if (analysable) withCustom(
            BoardAnalysis.breakdown(focusedPlayer.range, board, dead),
            state.customCategories,
            focusedPlayer.range,
        ) else null
    }
    // the filter lives on the focused seat — switching player lets every click off.
    val filter = remember(focusedPlayer.id, focused, board) { BoardFilter() }
    // one colour per filter tier
    val tierPalette = (0 until 4).map { filterColor(it) }
    // which surface the board reading lives in. Desktop draws BOTH columns; a phone picks ONE
    // through the dock's tab strip.
    val tab = state.benchTabFor(wide)
    // The reading counts as shown on desktop or on a phone whose ON BOARD tab is selected; lit is
    // only computed then.
    val showOnBoard = wide || tab == BenchTab.ON_BOARD
    // the filter's lit hands, coloured by their tier, highlight the range pane
    val lit = if (showOnBoard && onBoardAllowed) {
        // Each tier must fall in 0..3 to index tierPalette; a null from lit means no hands are
        // highlighted.
        filter.lit(breakdown)?.mapValues { (_, tier) -> tierPalette[tier] }
    } else {
        null
    }

    Row(modifier.fillMaxSize()) {
        Box(Modifier.width(Space.paneSpot).fillMaxHeight()) {
            EquityScreen(state, vm, contentPadding, EquityPart.SPOT)
        }
        InkRule(vertical = true)
        // the runout view is a SCREEN, not a third column: it takes what it needs.
        if (state.spotsOpen || state.hitsFor != null) {
            Box(Modifier.weight(1f).fillMaxHeight()) {
                EquityScreen(state, vm, contentPadding, EquityPart.TOOLS)
            }
            // Row is inline, so this return leaves BenchContent itself: the range pane, the ON
            // BOARD column and the output column are never emitted while spots or hits are open.
            return
        }
        Box(Modifier.weight(1f).fillMaxHeight().testTag("bench-range")) {
            RangePane(state, vm, contentPadding, lit)
        }
        InkRule(vertical = true)
        if (wide) {
            Box(Modifier.width(Space.paneOutput).fillMaxHeight().testTag("bench-on-board")) {
                OnBoardPane(state, vm, contentPadding, breakdown, filter, showTitle = true)
            }
            InkRule(vertical = true)
        }
        Column(
            Modifier.width(Space.paneOutput).fillMaxHeight().padding(top = contentPadding.calculateTopPadding()),
        ) {
            // one tab strip for the output column; on desktop the first tab is left out of it,
            // since that pane is drawn as its own column.
            val tabs = if (wide) BenchTab.entries.drop(1) else BenchTab.entries
            SegmentedControl(
                options = tabs.map { benchTabName(it) },
                selectedIndex = tabs.indexOf(tab),
                onSelected = { benchContentTabSelected(vm, tabs, it) },
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = Space.gutterPhone, vertical = Space.sm),
                tags = tabs.map { "bench-tab-${it.name.lowercase()}" },
                style = FloplineType.labelMd,
            )
            // The column already takes the top inset, so panes inside it only get the bottom one.
            val panePadding = PaddingValues(bottom = contentPadding.calculateBottomPadding())
            Box(Modifier.weight(1f).fillMaxWidth().testTag("bench-output")) {
                when (tab) {
                    BenchTab.ON_BOARD -> OnBoardPane(
                        state, vm, panePadding, breakdown, filter, showTitle = true,
                    )
                    BenchTab.NEXT_CARD -> ScrollPane(panePadding) { benchContentNextCard(state, vm) }
                    BenchTab.GRAPH -> ScrollPane(panePadding) { benchContentGraph(state, vm) }
                    BenchTab.POT_ODDS -> PotOddsScreen(
                        state = potOdds, vm = potOddsVm,
                        equity = state.result?.players?.firstOrNull()?.equity,
                        padding = panePadding,
                    )
                }
            }
        }
    }
}
