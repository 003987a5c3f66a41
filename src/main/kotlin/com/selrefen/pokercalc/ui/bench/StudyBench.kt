/*
 * Lays out the Study bench: a fixed spot column, then either the tools screen or a range pane
 * followed by output panes chosen through a tab strip. StudyBench provides the custom categories
 * as a composition local and hands off through studyBenchContent to BenchContent, where the layout
 * decisions are made. BenchContent computes one board breakdown and one BoardFilter for the
 * focused seat. It passes both to the range pane as a colour highlight and to the on-board pane as
 * the reading, so the two panes show the same numbers. Values are read from the UI states, and
 * changes go out through the view-model callbacks; the composables here keep only remembered
 * derived values.
 */
package com.selrefen.pokercalc.ui.bench

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.engine.BoardAnalysis
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.withCustom
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.bench_cards_hint
import com.selrefen.pokercalc.resources.bench_graph_hint
import com.selrefen.pokercalc.resources.bench_next_card_hint
import com.selrefen.pokercalc.resources.bench_omaha_hint
import com.selrefen.pokercalc.resources.bench_on_board_flop_hint
import com.selrefen.pokercalc.resources.bench_on_board_range_hint
import com.selrefen.pokercalc.resources.bench_tab_graph
import com.selrefen.pokercalc.resources.bench_tab_next_card
import com.selrefen.pokercalc.resources.bench_tab_on_board
import com.selrefen.pokercalc.resources.board_breakdown_hint
import com.selrefen.pokercalc.resources.board_breakdown_title
import com.selrefen.pokercalc.resources.mode_cards
import com.selrefen.pokercalc.resources.mode_range
import com.selrefen.pokercalc.resources.street_preflop
import com.selrefen.pokercalc.resources.tab_pot_odds
import com.selrefen.pokercalc.ui.board.BoardAnalysisPanel
import com.selrefen.pokercalc.ui.board.BoardFilter
import com.selrefen.pokercalc.ui.board.CustomCategoriesUi
import com.selrefen.pokercalc.ui.board.FILTER_COLOURS
import com.selrefen.pokercalc.ui.board.HitStatsScreen
import com.selrefen.pokercalc.ui.board.LocalCustomCategories
import com.selrefen.pokercalc.ui.board.PreflopPanel
import com.selrefen.pokercalc.ui.board.RangeHistoryRow
import com.selrefen.pokercalc.ui.board.filterColor
import com.selrefen.pokercalc.ui.components.CardSlot
import com.selrefen.pokercalc.ui.components.InkRule
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.equity.BenchTab
import com.selrefen.pokercalc.ui.equity.ComboEquityList
import com.selrefen.pokercalc.ui.equity.DistributionSection
import com.selrefen.pokercalc.ui.equity.EquityPart
import com.selrefen.pokercalc.ui.equity.EquityScreen
import com.selrefen.pokercalc.ui.equity.EquitySummary
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.InputMode
import com.selrefen.pokercalc.ui.equity.NextCardSection
import com.selrefen.pokercalc.ui.equity.PlayerInput
import com.selrefen.pokercalc.ui.equity.SUMMARY_FROM_PLAYERS
import com.selrefen.pokercalc.ui.equity.leadPlayer
import com.selrefen.pokercalc.ui.equity.playerLabel
import com.selrefen.pokercalc.ui.potodds.PotOddsScreen
import com.selrefen.pokercalc.ui.potodds.PotOddsUiState
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.pro.ProFrameAction
import com.selrefen.pokercalc.ui.range.RangeEditorScreen
import com.selrefen.pokercalc.ui.range.RangeTags
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

/**
 * The Study bench. Takes the single owned [state] + [vm] plus the transient [potOdds] +
 * [potOddsVm], and lays its content out inside the shared custom categories.
 */
@Composable
fun StudyBench(
    state: EquityUiState,
    vm: EquityViewModel,
    potOdds: PotOddsUiState,
    potOddsVm: PotOddsViewModel,
    contentPadding: PaddingValues,
    wide: Boolean,
    modifier: Modifier = Modifier,
) {
    // The provider wraps the whole bench, so anything composed inside it that reads
    // LocalCustomCategories sees the same list and its save and delete callbacks.
    ProvideCustomCategories(state, vm) {
        studyBenchContent(state, vm, potOdds, potOddsVm, contentPadding, wide, modifier)
    }
}

/** Provide the shared [LocalCustomCategories] once, over the bench's [content]. */
@Composable
internal fun ProvideCustomCategories(
    state: EquityUiState,
    vm: EquityViewModel,
    content: @Composable () -> Unit,
) {
    // Keyed on the category list and the view model, so the wrapper object is rebuilt only when
    // either changes, not on every recomposition.
    val customCategories = remember(state.customCategories, vm) {
        CustomCategoriesUi(
            list = state.customCategories,
            onSave = vm::saveCustomCategory,
            onDelete = vm::deleteCustomCategory,
        )
    }
    CompositionLocalProvider(LocalCustomCategories provides customCategories, content)
}

/**
 * Short alias for the spacing tokens used for widths, gutters and padding throughout this file.
 */
private val Space = FloplineTokens.Space

/**
 * Consumes the pending requests in the state, derives the focused seat's board breakdown and
 * highlight, and arranges the columns; wide chooses between the desktop layout with its own
 * on-board column and the phone layout that shows one output tab at a time.
 */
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
        // The seat is focused before the request is closed; once the request is cleared and the
        // key turns null, the effect relaunches and the let skips, so each request is handled
        // once.
        state.rangeEditor?.let { vm.focusPlayer(it) ; vm.closeRangeEditor() }
    }
    // On-board: the analysis only makes sense while the player it belongs to is the focused one.
    // On a phone it opens the dock's ON BOARD tab; the board READ itself lives here either way.
    LaunchedEffect(state.boardAnalysis) {
        // The request value is the seat to analyse; focusing it makes the breakdown below belong
        // to that seat.
        state.boardAnalysis?.let {
            vm.focusPlayer(it)
            // On desktop the on-board column is always visible, so the tab is only switched on a
            // phone.
            if (!wide) vm.setBenchTab(BenchTab.ON_BOARD)
            vm.closeBoardAnalysis()
        }
    }

    // ── ON BOARD, for the focused player ─────────────────────────────────
    // one breakdown serves the range pane (which hands land) and the ON BOARD pane (the reading,
    // the filter and the groups) — they're the same numbers.
    val focused = state.focused
    // focused is used as a position in the players list here, while the filter below also keys on
    // the player's id.
    val focusedPlayer = state.players[focused]
    // Empty board slots are null; dropping them leaves the dealt cards, so a flop with no turn
    // gives three cards.
    val board = state.board.filterNotNull()
    // Cards held by every other seat are passed to the breakdown as dead cards for this range.
    val dead = CardBits.of(state.usedCardsExcept(focused))
    // All four conditions must hold: range mode, a non-empty range, at least a flop, and Hold'em.
    // With two board cards dealt, board.size is 2, analysable is false and the breakdown stays
    // null.
    val analysable = state.effectiveMode(focusedPlayer) == InputMode.RANGE &&
        !focusedPlayer.range.isEmpty && board.size >= 3 && state.game == GameType.HOLDEM
    // The breakdown is computed either way; the gate only decides whether the range pane is lit.
    val onBoardAllowed = LocalProGate.current.allows(ProFeature.BOARD_BREAKDOWN)
    // analysable is a key, so the breakdown drops to null as soon as a condition fails. The custom
    // categories are also a key, so edits to them regroup the hands; withCustom gets the same
    // range the breakdown was built from.
    val breakdown = remember(
        focusedPlayer.range, board, dead, analysable, state.customCategories,
    ) {
        if (analysable) BoardAnalysis.breakdown(focusedPlayer.range, board, dead).withCustom(
            state.customCategories,
            focusedPlayer.range,
        ) else null
    }
    // the filter lives on the focused seat — switching player lets every click off.
    val filter = remember(focusedPlayer.id, focused, board) { BoardFilter() }
    // one colour per filter tier
    val tierPalette = (0 until FILTER_COLOURS).map { filterColor(it) }
    // which surface the board reading lives in. Desktop draws BOTH columns; a phone picks ONE
    // through the dock's tab strip.
    val tab = state.benchTabFor(wide)
    // On desktop the on-board reading is always on screen; on a phone it is shown only while its
    // tab is selected.
    val showOnBoard = wide || tab == BenchTab.ON_BOARD
    // the filter's lit hands, coloured by their tier, highlight the range pane
    val lit = if (showOnBoard && onBoardAllowed) {
        filter.lit(breakdown)?.mapValues { (_, tier) -> tierPalette[tier] }
    } else {
        null
    }

    // Columns from left to right: spot, then either the tools screen alone, or range, on-board
    // (desktop only) and output.
    Row(modifier.fillMaxSize()) {
        // The spot column has a fixed width and is present in every layout.
        Box(Modifier.width(Space.paneSpot).fillMaxHeight()) {
            EquityScreen(state, vm, contentPadding, EquityPart.SPOT)
        }
        InkRule(vertical = true)
        // the runout view is a SCREEN, not a third column: it takes what it needs.
        if (state.spotsOpen || state.hitsFor != null) {
            Box(Modifier.weight(1f).fillMaxHeight()) {
                EquityScreen(state, vm, contentPadding, EquityPart.TOOLS)
            }
            // Row's content lambda is inline, so this returns from BenchContent itself; no range,
            // on-board or output column is composed while spots or hit stats are open.
            return
        }
        // The range pane takes all the width left over by the fixed-width columns.
        Box(Modifier.weight(1f).fillMaxHeight().testTag("bench-range")) {
            RangePane(state, vm, contentPadding, lit)
        }
        InkRule(vertical = true)
        if (wide) {
            // Desktop only: the on-board reading gets its own fixed-width column beside the range
            // pane.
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
            // selected is the tab's position in the shown list, not its enum ordinal, because on
            // desktop the list is one entry shorter; benchTabSelected maps a clicked position back
            // through the same list. Tags follow the enum names, so a GRAPH tab is tagged
            // bench-tab-graph.
            SegmentedControl(
                options = tabs.map { benchTabName(it) },
                selected = tabs.indexOf(tab),
                onSelect = { benchTabSelected(vm, tabs, it) },
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = Space.gutterPhone, vertical = Space.sm),
                tags = tabs.map { "bench-tab-${it.name.lowercase()}" },
                textStyle = FloplineType.labelMd,
            )
            // The output panes sit below the tab strip, and the column has already applied the top
            // inset, so only the bottom inset is passed on.
            val panePadding = PaddingValues(bottom = contentPadding.calculateBottomPadding())
            Box(Modifier.weight(1f).fillMaxWidth().testTag("bench-output")) {
                when (tab) {
                    // Uses the same breakdown and filter as the range highlight, so a selection
                    // made here lights hands in the range pane.
                    BenchTab.ON_BOARD -> OnBoardPane(
                        state, vm, panePadding, breakdown, filter, showTitle = true,
                    )
                    BenchTab.NEXT_CARD -> ScrollPane(panePadding) { benchNextCardPane(state, vm) }
                    BenchTab.GRAPH -> ScrollPane(panePadding) { benchGraphPane(state, vm) }
                    // Pot odds receives the first player's equity from the last result, or null
                    // when there is no result or it has no players.
                    BenchTab.POT_ODDS -> PotOddsScreen(
                        state = potOdds, vm = potOddsVm,
                        playerOneEquity = state.result?.players?.firstOrNull()?.equity,
                        contentPadding = panePadding,
                    )
                }
            }
        }
    }
}

/**
 * Maps each bench tab to its label; the pot-odds tab reuses the general pot-odds string.
 */
@Composable
private fun benchTabName(tab: BenchTab): String = stringResource(
    when (tab) {
        BenchTab.ON_BOARD -> Res.string.bench_tab_on_board
        BenchTab.NEXT_CARD -> Res.string.bench_tab_next_card
        BenchTab.GRAPH -> Res.string.bench_tab_graph
        BenchTab.POT_ODDS -> Res.string.tab_pot_odds
    },
)

/**
 * The whole column scrolls, and the content padding is applied inside the scroll, so the insets
 * scroll with the content instead of being fixed around it.
 */
@Composable
private fun ScrollPane(
    contentPadding: PaddingValues,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(contentPadding)
            .padding(horizontal = Space.gutterPhone, vertical = Space.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * Muted body text used for every empty or unavailable state in this file; its width is capped at
 * 480dp, so long hints wrap on wide panes.
 */
@Composable
private fun Hint(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .padding(vertical = Space.md)
            .widthIn(max = 480.dp)
            .testTag("bench-hint"),
        color = PokerTheme.colors.muted,
        style = FloplineType.bodySm,
    )
}

// Range pane for the focused player: its label, the cards/range mode switch (Hold'em only), and
// the range editor, hit statistics or hint that follows from the game and mode.
@Composable
private fun RangePane(
    state: EquityUiState,
    vm: EquityViewModel,
    contentPadding: PaddingValues,
    highlight: Map<Int, Color>?,
) {
    val index = state.focused
    val player = state.players[index]
    // The effective mode from the state drives both the switch's selection and which body is shown
    // below.
    val mode = state.effectiveMode(player)
    val colors = PokerTheme.colors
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
            // A 10dp swatch in the colour for this seat index.
            Box(Modifier.size(10.dp).background(colors.player(index)))
            Spacer(Modifier.width(Space.sm))
            Text(
                playerLabel(state, index),
                style = FloplineType.titleLg,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).testTag("bench-range-title"),
            )
            // The mode switch is offered only in Hold'em; other games show the hint below whatever
            // the mode is.
            if (state.game == GameType.HOLDEM) {
                // Labels are built in InputMode.entries order, so a clicked position equals the
                // mode's ordinal; CARDS gets the cards label and every other mode gets the range
                // label.
                val modeLabels =
                    InputMode.entries.map { m ->
                        stringResource(if (m == InputMode.CARDS) Res.string.mode_cards else Res.string.mode_range)
                    }
                // selected uses mode.ordinal, and rangeModeSelected maps the index back through
                // InputMode.entries, so both sides use the same order.
                SegmentedControl(
                    options = modeLabels,
                    selected = mode.ordinal,
                    onSelect = { rangeModeSelected(vm, index, it) },
                    modifier = Modifier.width(180.dp),
                    tags = InputMode.entries.map { "bench-${it.name.lowercase()}" },
                    textStyle = FloplineType.labelMd,
                )
            }
        }
        if (state.game != GameType.HOLDEM) {
            Hint(stringResource(Res.string.bench_omaha_hint), Modifier.padding(horizontal = Space.gutterPhone))
        } else if (mode == InputMode.RANGE) {
            // Keying on the seat index and the player id discards the editor's remembered state
            // when the focused seat or its player changes, so the new editor starts from that
            // player's range and tags.
            key(index, player.id) {
                // The editor runs live: each edit goes through onChange to setRangeLive, so onDone
                // is ignored, onCancel does nothing and the header is empty. Other seats' cards
                // are dead, and breakdowns for the editor are computed by the view model for this
                // seat.
                RangeEditorScreen(
                    playerLabel = playerLabel(state, index),
                    initial = player.range,
                    deadCards = state.usedCardsExcept(index),
                    onDone = { r, t -> rangeIgnored(r, t) },
                    onCancel = { },
                    contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding()),
                    userRanges = state.userRanges,
                    onSaveUserRange = vm::saveUserRange,
                    onDeleteUserRange = vm::deleteUserRange,
                    computeBreakdown = { r -> vm.rangeBreakdown(index, r) },
                    ranking = state.handRanking,
                    onRanking = vm::setHandRanking,
                    initialTags = player.tags,
                    activePlayers = state.activeCount,
                    subrangeNames = state.subrangeNames,
                    onRenameSubranges = vm::setSubrangeNames,
                    live = true,
                    onChange = { m, t -> rangeLiveSet(vm, index, m, t) },
                    header = { },
                    highlight = highlight,
                )
            }
        } else if (state.hitsAvailable(player)) {
            // Hit statistics for a fixed hand: the hole cards against the dealt board, with the
            // other seats' cards dead.
            HitStatsScreen(
                targetLabel = playerLabel(state, index),
                holeCards = state.handOf(player),
                board = state.board.filterNotNull(),
                deadCards = CardBits.of(state.usedCardsExcept(index)),
                showOdds = state.showOdds,
                contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding()),
            )
        } else {
            // Fallback for cards mode when hit statistics are not available for this player.
            Hint(
                stringResource(Res.string.bench_cards_hint, playerLabel(state, index)),
                Modifier.padding(horizontal = Space.gutterPhone),
            )
        }
    }
}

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
    val player = state.players[index]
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
                Text(
                    stringResource(Res.string.board_breakdown_title, playerLabel(state, index)),
                    style = FloplineType.titleMd,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Board cards drawn at 22dp each with a small gap; before the flop nothing is
                // drawn here, so the preflop label below takes its place.
                Row(horizontalArrangement = Arrangement.spacedBy(Space.xxs), verticalAlignment = Alignment.Top) {
                    for (c in board) CardSlot(card = c, width = 22.dp)
                }
                if (board.isEmpty()) {
                    Text(stringResource(Res.string.street_preflop), style = FloplineType.monoMd, color = PokerTheme.colors.muted)
                }
            }
        }
        // The lower panes get only the bottom inset, since the column already applied the top
        // inset.
        val bottom = PaddingValues(bottom = contentPadding.calculateBottomPadding())
        // Branch order matters. The range check comes before the Pro gate, so a locked user in
        // cards mode sees the range hint, not the paywall. The empty-board check comes before the
        // breakdown check, so preflop gets its own panel.
        when {
            state.game != GameType.HOLDEM || state.effectiveMode(player) != InputMode.RANGE || player.range.isEmpty -> {
                // Only a non-empty Hold'em range can be broken down on the board.
                Hint(
                    stringResource(Res.string.bench_on_board_range_hint, playerLabel(state, index)),
                    Modifier.padding(horizontal = Space.gutterPhone),
                )
            }
            // Shown when the range is usable but the board breakdown is locked; onUnlocked does
            // nothing here.
            !allowed -> Column(Modifier.padding(horizontal = Space.gutterPhone)) {
                Hint(stringResource(Res.string.board_breakdown_hint))
                ProFrameAction(
                    label = stringResource(Res.string.bench_tab_on_board),
                    feature = ProFeature.BOARD_BREAKDOWN,
                    tag = "bench-on-board-pro",
                    onUnlocked = {},
                )
            }
            // Preflop: the panel works on the whole range and can deal a random flop from the
            // chosen flop subset.
            board.isEmpty() -> PreflopPanel(
                range = player.range,
                subset = state.flopSubset,
                onSubset = vm::setFlopSubset,
                onRandomFlop = { vm.dealRandomFlop(state.flopSubset) },
                modifier = Modifier.weight(1f).padding(bottom),
            )
            // Reached with a usable range and one or two board cards, because the breakdown needs
            // at least three. After this, the analysis panel takes per-range stats only when the
            // result has as many players as the state, so a result from before a seat change is
            // never indexed. Keep applies the filter to the range and tags, stores them through
            // keepRange, then clears the filter so no old selection stays lit.
            breakdown == null -> Hint(
                stringResource(Res.string.bench_on_board_flop_hint),
                Modifier.padding(horizontal = Space.gutterPhone),
            )
            else -> BoardAnalysisPanel(
                breakdown = breakdown,
                range = player.range,
                stats = state.result
                    ?.takeIf { it.players.size == state.players.size }
                    ?.ranges?.getOrNull(index),
                filter = filter,
                subrangeNames = state.subrangeNames,
                onKeep = {
                    val (filteredRange, filteredTags) = filter.keep(
                        player.range, player.tags, breakdown, board,
                        CardBits.of(state.usedCardsExcept(index)),
                    )
                    vm.keepRange(index, filteredRange, filteredTags)
                    filter.clear()
                },
                modifier = Modifier.weight(1f).padding(bottom),
                top = { onBoardRangeHistory(player, vm, index) },
            )
        }
    }
}

/**
 * Forwards to BenchContent unchanged, inside the categories provider.
 */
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
 * tab is a position in the displayed list, which on desktop is shorter than BenchTab.entries, so
 * it must be mapped through that same list.
 */
private fun benchTabSelected(vm: EquityViewModel, tabs: List<BenchTab>, tab: Int) = vm.setBenchTab(tabs[tab])

/**
 * Shows the next-card section when the state says it is available, otherwise a hint.
 */
@Composable
private fun benchNextCardPane(state: EquityUiState, vm: EquityViewModel) {
  if (state.nextCardAvailable) {
    NextCardSection(state, vm, inTab = true)
  } else {
    Hint(stringResource(Res.string.bench_next_card_hint))
  }
}

@Composable
private fun benchGraphPane(state: EquityUiState, vm: EquityViewModel) {
  // Distributions are recomputed only when the result or the player list changes.
  val distributions = remember(state.result, state.players) { state.distributions() }
  // Сводка «первый №1 · далее …» — только для мультиуэя.
  if (state.players.size >= SUMMARY_FROM_PLAYERS) EquitySummary(state, leadPlayer(state))
  // Without distributions, neither the graph nor the combo table is drawn, only the hint.
  if (distributions.isNotEmpty()) {
    DistributionSection(state, distributions, vm)
    // Per-combo table is a deeper breakdown → Pro (free users still get the graph above).
    if (LocalProGate.current.allows(ProFeature.EQUITY_GRAPH)) {
      // The combo list prefers the focused seat.
      ComboEquityList(state = state, vm = vm, preferred = state.focused)
    }
  } else {
    Hint(stringResource(Res.string.bench_graph_hint))
  }
}

/**
 * tab is the clicked position in the mode switch, which lists InputMode.entries in order.
 */
private fun rangeModeSelected(vm: EquityViewModel, player: Int, tab: Int) = vm.setMode(player, InputMode.entries[tab])

// ─── Ranges tab: редактор диапазонов ────────

private fun rangeIgnored(range: HandRange, tags: RangeTags) = Unit

/**
 * Sends every live edit from the range editor to the view model for this seat.
 */
private fun rangeLiveSet(vm: EquityViewModel, player: Int, range: HandRange, tags: RangeTags) =
  vm.setRangeLive(player, range, tags)

/**
 * Restoring a history step sends the chosen step for seat i to the view model.
 */
@Composable
private fun onBoardRangeHistory(player: PlayerInput, vm: EquityViewModel, i: Int) =
  RangeHistoryRow(player.history, player.range, onRestore = { vm.restoreRangeStep(i, it) })
