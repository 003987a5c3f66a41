/*
 * Draws the equity calculator in Compose: the board and dead cards, one row per seat with cards or
 * a range, each seat's equity, a status line, and the share, save and guide flows. EquityScreen
 * routes by part: for ALL and TOOLS, an open overlay (spots, hit stats, board breakdown, range
 * editor) replaces everything; TOOLS otherwise shows the summary and distributions, and the other
 * parts build one lazy input list. Every composable reads a single EquityUiState and sends changes
 * through EquityViewModel calls, keeping only menu and dialog flags locally. A result is shown per
 * seat only while its player count matches the current seats. Scroll targets for the guide and the
 * distribution section are counted from equityInputsColumn's item order.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrefen.pokercalc.data.SavedSpots
import com.selrefen.pokercalc.engine.BoardAnalysis
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.engine.EquityException
import com.selrefen.pokercalc.engine.EquityMethod
import com.selrefen.pokercalc.engine.EquityDistribution
import com.selrefen.pokercalc.engine.EquityResult
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandCategory
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.PlayerEquity
import com.selrefen.pokercalc.engine.PotOdds
import com.selrefen.pokercalc.resources.outs
import com.selrefen.pokercalc.resources.street_flop
import com.selrefen.pokercalc.resources.street_turn
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.add_player
import com.selrefen.pokercalc.resources.app_name
import com.selrefen.pokercalc.resources.board
import com.selrefen.pokercalc.resources.calculating
import com.selrefen.pokercalc.resources.cancel
import com.selrefen.pokercalc.resources.clear
import com.selrefen.pokercalc.resources.clear_all
import com.selrefen.pokercalc.resources.dead_cards
import com.selrefen.pokercalc.resources.dismiss
import com.selrefen.pokercalc.resources.duration_ms
import com.selrefen.pokercalc.resources.duration_s
import com.selrefen.pokercalc.resources.empty_spot_hint
import com.selrefen.pokercalc.resources.error_duplicate
import com.selrefen.pokercalc.resources.error_empty_range
import com.selrefen.pokercalc.resources.error_generic
import com.selrefen.pokercalc.resources.error_not_enough_cards
import com.selrefen.pokercalc.resources.error_range_omaha
import com.selrefen.pokercalc.resources.error_ranges_conflict
import com.selrefen.pokercalc.resources.folded
import com.selrefen.pokercalc.resources.game_holdem
import com.selrefen.pokercalc.resources.game_omaha
import com.selrefen.pokercalc.resources.game_omaha5
import com.selrefen.pokercalc.resources.game_omaha6
import com.selrefen.pokercalc.resources.hand_flush
import com.selrefen.pokercalc.resources.hand_four_of_a_kind
import com.selrefen.pokercalc.resources.hand_full_house
import com.selrefen.pokercalc.resources.hand_high_card
import com.selrefen.pokercalc.resources.hand_one_pair
import com.selrefen.pokercalc.resources.hand_straight
import com.selrefen.pokercalc.resources.hand_straight_flush
import com.selrefen.pokercalc.resources.hand_three_of_a_kind
import com.selrefen.pokercalc.resources.hand_two_pair
import com.selrefen.pokercalc.resources.method_exact
import com.selrefen.pokercalc.resources.method_monte_carlo
import com.selrefen.pokercalc.resources.mode_cards
import com.selrefen.pokercalc.resources.mode_range
import com.selrefen.pokercalc.resources.pick_board_card
import com.selrefen.pokercalc.resources.pick_dead_card
import com.selrefen.pokercalc.resources.pick_player_card
import com.selrefen.pokercalc.resources.random_hand
import com.selrefen.pokercalc.resources.range_any
import com.selrefen.pokercalc.resources.range_any_pointer
import com.selrefen.pokercalc.resources.range_name
import com.selrefen.pokercalc.resources.range_summary
import com.selrefen.pokercalc.resources.save_dialog_confirm
import com.selrefen.pokercalc.resources.save_dialog_name
import com.selrefen.pokercalc.resources.save_dialog_saved
import com.selrefen.pokercalc.resources.save_dialog_title
import com.selrefen.pokercalc.resources.share_image_label
import com.selrefen.pokercalc.resources.share_label
import com.selrefen.pokercalc.resources.share_text_label
import com.selrefen.pokercalc.resources.spots_title
import com.selrefen.pokercalc.resources.tie_value
import com.selrefen.pokercalc.resources.undo
import com.selrefen.pokercalc.resources.win_value
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.bench.ProvideCustomCategories
import com.selrefen.pokercalc.ui.board.BoardBreakdownScreen
import com.selrefen.pokercalc.ui.board.HitStatsScreen
import com.selrefen.pokercalc.ui.board.madeName
import com.selrefen.pokercalc.ui.components.CardPickerSheet
import com.selrefen.pokercalc.ui.components.CardSlot
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.Hairline
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.LedgerField
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.LocalWindowWidth
import com.selrefen.pokercalc.ui.components.SectionLabel
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.doneKeyboardOptions
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.formatCount
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.components.formatFixed
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.highlighter
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.onSecondaryClick
import com.selrefen.pokercalc.ui.components.pointerAwareString
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.ui.components.rememberShareText
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.ui.components.Toasts
import com.selrefen.pokercalc.ui.range.RangeEditorScreen
import com.selrefen.pokercalc.ui.range.RangeTags
import com.selrefen.pokercalc.ui.range.SubrangeEquityLine
import com.selrefen.pokercalc.ui.range.combosText
import com.selrefen.pokercalc.ui.range.subrangeStats
import com.selrefen.pokercalc.ui.spots.SpotsScreen
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerColors
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import androidx.compose.ui.unit.Dp
import com.selrefen.pokercalc.resources.tab_equity
import com.selrefen.pokercalc.resources.intro_howto_1
import com.selrefen.pokercalc.resources.intro_howto_2
import com.selrefen.pokercalc.resources.intro_howto_3
import com.selrefen.pokercalc.resources.intro_howto_title
import com.selrefen.pokercalc.resources.intro_got_it_cta
import com.selrefen.pokercalc.resources.done
import com.selrefen.pokercalc.resources.close
import com.selrefen.pokercalc.resources.save
import com.selrefen.pokercalc.ui.components.TextAction
import com.selrefen.pokercalc.ui.components.InkButton

/**
 * Player-count threshold for the tools list: toolsLazyContent adds the keyed EquitySummary item
 * only at three or more seats, and adds its empty fallback item only below it.
 */
const val SUMMARY_FROM_PLAYERS = 3

/**
 * Routes by part. ALL and TOOLS first let Overlay take the screen, while INPUTS and SPOT never
 * compose Overlay at all, thanks to the short-circuit. TOOLS then shows only the tools pane. Every
 * other part draws the inputs list, with the tools rows only for ALL and the bench layout only for
 * SPOT.
 */
@Composable
fun EquityScreen(
    state: EquityUiState,
    vm: EquityViewModel,
    contentPadding: PaddingValues,
    part: EquityPart = EquityPart.ALL,
) {
    // A shown overlay takes the place of the rest of the screen.
    if (part != EquityPart.INPUTS && part != EquityPart.SPOT && Overlay(state, vm, contentPadding)) return
    // Overlay runs before this check, so TOOLS shows the tools pane only while no overlay is open.
    if (part == EquityPart.TOOLS) { ToolsPane(state, vm, contentPadding); return }
    EquityInputs(state, vm, contentPadding, withTools = part == EquityPart.ALL, bench = part == EquityPart.SPOT)
}

// Показывает активный полноэкранный оверлей; true, если он занял экран.
@Composable
private fun Overlay(state: EquityUiState, vm: EquityViewModel, contentPadding: PaddingValues): Boolean {
    if (state.spotsOpen) {
        // The save-dialog flag lives only in this branch's composition. It therefore starts false
        // each time the spots screen opens and is dropped when the screen closes.
        var saveDialog by remember { mutableStateOf(false) }
        // A null onSaveCurrent tells SpotsScreen to offer no save action. The lambda is passed
        // only while SavedSpots.isMeaningful accepts the current spot.
        SpotsScreen(
            saved = state.savedSpots,
            recent = state.recentSpots,
            onLoad = vm::loadSpot,
            onDelete = vm::deleteSpot,
            onClose = vm::closeSpots,
            contentPadding = contentPadding,
            onSaveCurrent = if (SavedSpots.isMeaningful(state)) {
                { saveDialog = true }
            } else null,
        )
        if (saveDialog) {
            SaveSpotDialog(state, vm, onDismiss = { saveDialog = false })
        }
        // Внешняя команда SAVE_SPOT: открываем диалог сохранения, если спот есть что сохранять.
        val pending by AppCommands.pending.collectAsState()
        LaunchedEffect(pending) {
            // take runs before isMeaningful, so a pending SAVE_SPOT is consumed even when the spot
            // has nothing to save, and the dialog then stays closed. take returning false means
            // another collector already claimed the command. Keying the effect on pending re-runs
            // it for every new command value.
            if (pending == AppCommand.SAVE_SPOT && AppCommands.take(AppCommand.SAVE_SPOT) && SavedSpots.isMeaningful(state)) {
                saveDialog = true
            }
        }
        return true
    }

    // Hit stats get the seat's hole cards, only the dealt board cards, and the cards from
    // usedCardsExcept(target) packed into a bit mask by CardBits.of.
    state.hitsFor?.takeIf { it in state.players.indices }?.let { target ->
        HitStatsScreen(
            targetLabel = playerLabel(state, target),
            holeCards = state.handOf(state.players[target]),
            board = state.board.filterNotNull(),
            deadCards = CardBits.of(state.usedCardsExcept(target)),
            showOdds = state.showOdds,
            onClose = vm::closeHits,
            contentPadding = contentPadding,
        )
        return true
    }

    // The breakdown overlay reads the analysed seat's PlayerInput once here; overlayContent builds
    // the callbacks that send changes back for that seat.
    state.boardAnalysis?.takeIf { it in state.players.indices }?.let { target ->
        val boardHand = state.players[target]
        ProvideCustomCategories(state, vm) {
            overlayContent(state, target, boardHand, vm, contentPadding)
        }
        return true
    }

    state.rangeEditor?.takeIf { it in state.players.indices }?.let { target ->
        val range = state.players[target].range
        // The editor starts from the seat's current range and tags and reports back through
        // setRange on done. computeBreakdown lets it ask the view model for a breakdown of any
        // candidate range for this seat, and activePlayers, ranking and subrange names come
        // straight from the state.
        RangeEditorScreen(
            playerLabel = playerLabel(state, target),
            initial = range,
            deadCards = state.usedCardsExcept(target),
            onDone = { newRange, tags -> vm.setRange(target, newRange, tags) },
            onCancel = vm::closeRangeEditor,
            contentPadding = contentPadding,
            userRanges = state.userRanges,
            onSaveUserRange = vm::saveUserRange,
            onDeleteUserRange = vm::deleteUserRange,
            computeBreakdown = { vm.rangeBreakdown(target, it) },
            ranking = state.handRanking,
            onRanking = vm::setHandRanking,
            initialTags = state.players[target].tags,
            activePlayers = state.activeCount,
            subrangeNames = state.subrangeNames,
            onRenameSubranges = vm::setSubrangeNames,
        )
        return true
    }

    // False tells EquityScreen that no overlay is open, so it goes on to draw the requested part.
    return false
}

/**
 * Shorthand for the spacing tokens. The space and Spacing values further down alias the same
 * FloplineTokens.Space object.
 */
private val Space = FloplineTokens.Space

// Lays out the distribution list in a lazy column; the distributions are recomputed
// only when the result or the players change.
@Composable
private fun ToolsPane(
    state: EquityUiState,
    vm: EquityViewModel,
    contentPadding: PaddingValues,
) {
    val result = state.result
    val players = state.players
    val distributions = remember(result, players) { state.distributions() }
    // Only the top and bottom insets of contentPadding are applied, as outer padding. The inner
    // contentPadding then sets the tablet gutter horizontally and Space.lg vertically.
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(
                    top = contentPadding.calculateTopPadding(),
                    bottom = contentPadding.calculateBottomPadding(),
                ),
        contentPadding =
            PaddingValues(
                horizontal = Space.gutterTablet,
                vertical = Space.lg,
            ),
    ) {
        toolsLazyContent(state, distributions, vm)
    }
}

@Composable
private fun GamePicker(state: EquityUiState, vm: EquityViewModel) {
    val open = remember { mutableStateOf(false) }
    // Hold'em uses its localized name, while Omaha variants use fixed short labels. The map covers
    // every GameType, since gameName's else-less when is exhaustive, so getValue cannot throw.
    // PLO5 and PLO6 are behind the Pro gate.
    val gate = LocalProGate.current
    val names = mapOf(
        GameType.HOLDEM to stringResource(Res.string.game_holdem),
        GameType.OMAHA to "PLO4",
        GameType.OMAHA5 to "PLO5",
        GameType.OMAHA6 to "PLO6",
    )
    Box {
        // The button label is the current game's short name followed by a down-arrow glyph;
        // tapping it only opens the menu.
        FrameAction("${names.getValue(state.game)} ▾", { open.value = true }, Modifier.testTag("game-picker"))
        LedgerMenu(
            open.value,
            { open.value = false },
            modifier = Modifier.exposeTestTags(),
        ) {
            // Lists games in enum declaration order, with test tags such as "game-omaha5". A pick
            // calls vm.setGame (through the gate for PLO5/6) and then closes the menu.
            GameType.entries.forEach { g ->
                LedgerMenuItem(
                    text = names.getValue(g),
                    testTag = "game-" + g.name.lowercase(),
                    selected = g == state.game,
                    onClick = {
                        if (g == GameType.OMAHA5 || g == GameType.OMAHA6) gate.run(ProFeature.OMAHA_5_6) { vm.setGame(g) }
                        else vm.setGame(g)
                        open.value = false
                    },
                )
            }
        }
    }
}

/**
 * Full localized name for each game; unlike GamePicker's short labels, every Omaha variant has its
 * own string. The when has no else, so adding a GameType fails to compile until it gets a name
 * here.
 */
@Composable
fun gameName(game: GameType): String = when (game) {
    GameType.HOLDEM -> stringResource(Res.string.game_holdem)
    GameType.OMAHA -> stringResource(Res.string.game_omaha)
    GameType.OMAHA5 -> stringResource(Res.string.game_omaha5)
    GameType.OMAHA6 -> stringResource(Res.string.game_omaha6)
}


/**
 * The name state is remembered with no keys, so the summary default is fixed when the dialog first
 * composes and later state changes never overwrite what the user typed. The dialog closes through
 * onDismiss, both on cancel and after a save.
 */
@Composable
fun SaveSpotDialog(state: EquityUiState, vm: EquityViewModel, onDismiss: () -> Unit) {
    // Default name: the spot summary, capped at 60 characters.
    val name = remember { mutableStateOf(SavedSpots.summary(state).take(60)) }
    LedgerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val savedMsg = stringResource(Res.string.save_dialog_saved)
            Column {
                // The toast text is resolved during composition, because stringResource is
                // composable and cannot be called from the click lambda. Confirming saves under
                // the current name, then closes the dialog, then shows that toast.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = {
                        DialogActionButton(
                            text = stringResource(Res.string.save_dialog_confirm),
                            modifier = Modifier.testTag("save-confirm"),
                            prominent = true,
                            onClick = { vm.saveSpot(name.value); onDismiss(); Toasts.show(savedMsg) },
                        )
                    },
                )
            }
        },
        modifier = Modifier.exposeTestTags().dismissKeyboardOnOutsideTouch(),
        dismissButton = {
            FrameAction(stringResource(Res.string.dismiss), onDismiss, Modifier.testTag("save-cancel"))
        },
        title = { androidx.compose.material3.Text(stringResource(Res.string.save_dialog_title)) },
        text = {
            androidx.compose.material3.OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { androidx.compose.material3.Text(stringResource(Res.string.save_dialog_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("save-name"),
            )
        },
    )
}

/** Plain-text summary of the board, the hands and their equities. */
@Composable
private fun shareText(state: EquityUiState): String {
    val lines = ArrayList<String>()
    lines.add("${stringResource(Res.string.app_name)} · ${gameName(state.game)}")
    val board = state.board.filterNotNull()
    if (board.isNotEmpty()) lines.add("${stringResource(Res.string.board)}: ${board.joinToString(" ")}")
    if (state.dead.isNotEmpty()) lines.add("${stringResource(Res.string.dead_cards)}: ${state.dead.joinToString(" ")}")
    // Per-seat figures are used only when their count matches the seats. Otherwise every line is
    // printed without equity and the method line is left out.
    val result = state.result?.takeIf { it.players.size == state.players.size }
    // A seat in range mode with a non-empty range prints its notation. A seat with no cards at all
    // prints the random-hand label. Otherwise each card slot prints, with ? for an empty one, so a
    // half-filled Hold'em seat shows one card and a ?. An empty range in range mode falls through
    // to these card checks.
    state.players.forEachIndexed { i, p ->
        val hand = if (state.effectiveMode(p) == InputMode.RANGE && !p.range.isEmpty) {
            p.range.toNotation()
        } else if (p.cards.all { it == null }) {
            stringResource(Res.string.random_hand)
        } else {
            p.cards.joinToString(" ") { c -> shareTextCardLabel(c) }
        }
        val eq = result?.players?.get(i)?.let {
            " — ${formatPercent(it.equity)} (${stringResource(Res.string.win_value, formatPercent(it.win))}, ${stringResource(Res.string.tie_value, formatPercent(it.tie))})"
        }.orEmpty()
        // Folded seats get the folded tag after their label and never show their equity, even when
        // the result has one.
        val label = playerLabel(state, i) + if (p.folded)
            " (${stringResource(Res.string.folded)})" else ""
        lines.add("$label: $hand${if (p.folded) "" else eq}")
    }
    // The method line follows the seat lines, ahead of the notes and the closing footer line.
    result?.let { lines.add(methodText(it)) }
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
    // The header holds the random-deal menu and the clear action; the cards follow, with the
    // dead cards under them. On the bench the section takes the rail layout.
    LedgerSection(
        stringResource(Res.string.board),
        highlighted = highlighted,
        actions = { BoardSectionHeader(state, vm) },
    ) {
        BoardSectionCards(state, vm, inRail = bench)
    }
}


/**
 * One row: the label, a horizontally scrolling strip of dead-card slots, and a clear action shown
 * only while any dead card is set. Slot.Dead(i) matches position i in state.dead, and a slot is
 * marked selected when the open picker targets it.
 */
@Composable
private fun DeadCardsRow(state: EquityUiState, vm: EquityViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel(stringResource(Res.string.dead_cards))
        Spacer(Modifier.width(Space.md))
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(Space.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            state.dead.forEachIndexed { i, card ->
                val slot = Slot.Dead(i)
                CardSlot(
                    card = card,
                    width = 30.dp,
                    selected = state.picker == slot,
                    testTag = "dead-$i",
                    onClick = { vm.openPicker(slot) },
                )
            }
            // Empty slot for adding another dead card, up to 12
            if (state.dead.size < EquityUiState.MAX_DEAD) {
                // The append slot points one past the last card; with three dead cards it is
                // Slot.Dead(3).
                val appendSlot = Slot.Dead(state.dead.size)
                // The 48dp box widens the tap target around the 30dp slot. Both the box and the
                // slot open the same picker.
                Box(
                    Modifier.size(48.dp).clickable { vm.openPicker(appendSlot) },
                    contentAlignment = Alignment.Center,
                ) {
                    CardSlot(card = null, width = 30.dp, selected = state.picker == appendSlot, testTag = "dead-add") {
                        vm.openPicker(appendSlot)
                    }
                }
            }
        }
        if (state.dead.isNotEmpty()) {
            FrameAction(stringResource(Res.string.clear), vm::clearDead, modifier = Modifier.testTag("dead-clear"))
        }
    }
}

/** Shared spacing tokens. */
private val space = FloplineTokens.Space

/**
 * A tappable summary of a seat's range: a non-empty range shows its notation
 * followed by its combo count and share; an empty range shows the "any hand"
 * label instead.
 */
@Composable
private fun RangeSummary(
    player: PlayerInput,
    marker: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val isAny = player.range.isEmpty

    Row(
        modifier = modifier
            .fillMaxWidth()
            // The thin marker rail stretches to the summary's full height — one row
            // normally, two when the notation wraps.
            .height(IntrinsicSize.Min)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.Top,
    ) {
        // 3dp rail in the seat's marker colour.
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(marker),
        )

        Column(
            modifier = Modifier.padding(start = space.md, top = space.xs, bottom = space.xs),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty range shows the "any hand" text from pointerAwareString. Otherwise the
            // notation may take two lines before the ellipsis, and the marker rail follows that
            // height.
            Text(
                text = if (isAny) pointerAwareString(Res.string.range_any, Res.string.range_any_pointer)
                    else player.range.toNotation(),
                style = FloplineType.monoLg,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (!isAny) {
                // Second line: the range's weighted size through combosText and its fraction
                // through formatPercent, filled into range_summary. It is left out for an empty
                // range.
                Text(
                    text = stringResource(
                        Res.string.range_summary,
                        combosText(player.range.weightedSize),
                        formatPercent(player.range.fraction),
                    ),
                    style = FloplineType.monoMd,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}


/**
 * The result badge: equity figure on top, then the win/tie breakdown.
 * The leader's figure is highlighted in the accent. A dimmed badge is drawn
 * at reduced alpha; a folded player shows only a folded label.
 */
@Composable
private fun EquityBadge(
    equity: PlayerEquity?,
    lead: Boolean,
    modifier: Modifier = Modifier,
    dimmed: Boolean,
    showOdds: Boolean = false,
        folded: Boolean = false,
) {
        // A folded seat returns right after the label. No figure or win/tie line is composed for
        // it, whatever the result holds.
        if (folded) {
        Text(
                    text = stringResource(Res.string.folded),
                    style = FloplineType.titleMd,
                    modifier = modifier
                        .widthIn(min = 96.dp)
                        .testTag("folded-label"),
                        textAlign = TextAlign.End,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
        return
    }
    val tokens = PokerTheme.colors
    // With no result the dash uses the smaller figure style and the muted colour. The lead seat's
    // figure takes the accent's contrast colour, drawn over the highlighter.
    val equityStyle = if (equity == null) FloplineType.figureMd else FloplineType.figureXl
    val equityColor = when {
        equity == null -> MaterialTheme.colorScheme.onSurfaceVariant
        lead -> tokens.onAccent
        else -> tokens.ink
    }
    // The headline style's line height is converted to dp so heightIn can reserve it. The badge
    // height therefore stays the same when the dash is replaced by a figure.
    val lineHeightDp = with(LocalDensity.current) { FloplineType.figureXl.lineHeight.toDp() }
    Column(
        modifier = modifier.widthIn(min = 96.dp).alpha(if (dimmed) 0.6f else 1f),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.Top,
    ) {
        // The box is at least one headline-figure line tall, whether the
        // figure or the smaller placeholder is shown.
        Box(
            modifier = Modifier.heightIn(min = lineHeightDp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // StepBased autosize shrinks the figure from its style's size down to no less than
            // 20sp, so a long value stays on its single line.
            Text(
                text = equity?.let { formatEquity(it.equity, showOdds) } ?: "—",
                style = equityStyle,
                color = equityColor,
                modifier = Modifier.highlighter(lead, tokens.accent),
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 20.sp,
                    maxFontSize = equityStyle.fontSize,
                ),
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(Space.xs))
        // minLines = 2 keeps the badge as tall with the empty string as with the win/tie pair, so
        // rows don't jump when a result arrives. The joinToString lambda returns each part
        // unchanged.
        Text(
            text = equity?.let {
                listOf(
                    stringResource(Res.string.win_value, formatEquity(it.win, showOdds)),
                    stringResource(Res.string.tie_value, formatEquity(it.tie, showOdds)),
                ).joinToString(" · ") { part -> part }
            } ?: "",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = FloplineType.monoMd,
            maxLines = 3,
            minLines = 2,
            textAlign = TextAlign.End,
        )
    }
}


/**
 * Status row: a spinner while calculating, then the error, the method and duration,
 * or a hint; the info icon shows once there is a result and the row opens help.
 */
@Composable
private fun StatusLine(
    state: EquityUiState,
    onHelp: () -> Unit,
) {
    val ink = PokerTheme.colors.ink
    val rule = PokerTheme.colors.hairline
    // The rule lambda is remembered per hairline colour, so drawBehind gets the same instance
    // across recompositions until the theme colour changes.
    val drawRule: DrawScope.() -> Unit = remember(rule) {
        {
            drawLine(
                color = rule,
                start = Offset.Zero,
                end = Offset(size.width, 0f),
                strokeWidth = 1.dp.toPx(),
            )
        }
    }
    val error = state.error
    val text: String
    val tone: TextStyle
    val color: Color
    // Priority is error, then result, then calculating, then the blank hint. An existing result
    // therefore stays visible while a new one is computing, and only the spinner shows the work.
    when {
        error != null -> {
            text = errorText(error)
            tone = FloplineType.bodySm
            color = MaterialTheme.colorScheme.error
        }

        state.result != null -> {
            val method = methodText(state.result)
            // The duration is hidden in store mode.
            val durationSuffix = state.elapsedMillis
                ?.takeIf { !state.storeMode }
                ?.let { " · ${durationText(it)}" }
                .orEmpty()
            text = method + durationSuffix
            tone = FloplineType.monoMd
            color = MaterialTheme.colorScheme.onSurfaceVariant
        }

        state.calculating -> {
            text = stringResource(Res.string.calculating)
            tone = FloplineType.monoMd
            color = MaterialTheme.colorScheme.onSurfaceVariant
        }

        state.isBlank -> {
            text = stringResource(Res.string.empty_spot_hint)
            tone = FloplineType.monoMd
            color = MaterialTheme.colorScheme.onSurfaceVariant
        }

        else -> {
            text = ""
            tone = FloplineType.monoMd
            color = MaterialTheme.colorScheme.onSurfaceVariant
        }
    }
    // The info icon's alpha follows hasResult, while the row's click follows state.result alone.
    // Help therefore opens whenever a result exists, even while an error takes the text.
    val hasResult = state.result != null && error == null
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind(drawRule)
            .clickable(enabled = state.result != null, onClick = onHelp)
            .heightIn(min = 36.dp)
            .padding(horizontal = Space.gutterPhone, vertical = Space.sm)
            .testTag("status-line"),
    ) {
        // The 14dp box keeps its size with no spinner inside, so the text does not shift when a
        // calculation starts or ends.
        Box(modifier = Modifier.size(14.dp)) {
            if (state.calculating) {
                CircularProgressIndicator(
                    color = ink,
                    strokeWidth = 2.dp,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Spacer(modifier = Modifier.width(Space.sm))
        Text(
            text = text,
            style = tone,
            color = color,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .testTag(if (state.isBlank) "status-empty" else "status-text"),
        )
        // Zero alpha hides the icon but keeps its 16dp slot, so the text's width does not change
        // with the result.
        LineIconView(
            icon = LineIcon.INFO,
            modifier = Modifier
                .size(16.dp)
                .alpha(if (hasResult) 1f else 0f),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Describes how [result] was computed and on how many samples. */
@Composable
fun methodText(result: EquityResult): String = when (result.method) {
    // Sample counts of 10,000 and more choose their plural form as 1000.
    EquityMethod.EXACT -> pluralStringResource(
        Res.plurals.method_exact,
        if (result.samples < 10_000L) result.samples.toInt() else 1000,
        formatCount(result.samples)
    )
    // Monte Carlo results show the formatted sample count and the standard error, passed to
    // formatPercent with 2 decimals. There is no plural form here.
    EquityMethod.MONTE_CARLO -> stringResource(
        Res.string.method_monte_carlo,
        formatCount(result.samples),
        formatPercent(result.standardError, 2)
    )
}

/** Milliseconds below one second, otherwise seconds with one decimal. */
@Composable
private fun durationText(millis: Long): String =
    if (millis < 1000L) stringResource(Res.string.duration_ms, millis.toString())
    else stringResource(Res.string.duration_s, formatFixed(millis / 1000.0, 1))

/**
 * Maps each failure reason to its message. Reasons without a dedicated string fall to the generic
 * one. Only EMPTY_RANGE carries an argument, so that branch returns its own formatted string
 * instead of yielding a resource id.
 */
@Composable
private fun errorText(error: EquityError): String {
    val res = when (error.reason) {
        EquityException.Reason.DUPLICATE_CARD -> Res.string.error_duplicate
        // Players are shown 1-based.
        EquityException.Reason.EMPTY_RANGE -> return stringResource(Res.string.error_empty_range, error.player + 1)
        EquityException.Reason.RANGES_CONFLICT -> Res.string.error_ranges_conflict
        EquityException.Reason.NOT_ENOUGH_CARDS -> Res.string.error_not_enough_cards
        EquityException.Reason.RANGE_NOT_SUPPORTED -> Res.string.error_range_omaha
        else -> Res.string.error_generic
    }
    return stringResource(res)
}

/** Maps a hand category to its translated label. */
@Composable
fun categoryName(category: HandCategory): String = stringResource(when (category) {
    // The when covers every HandCategory with no else, so a new category fails to compile until it
    // gets a label.
    HandCategory.HIGH_CARD -> Res.string.hand_high_card
    HandCategory.ONE_PAIR -> Res.string.hand_one_pair
    HandCategory.TWO_PAIR -> Res.string.hand_two_pair
    HandCategory.THREE_OF_A_KIND -> Res.string.hand_three_of_a_kind
    HandCategory.STRAIGHT -> Res.string.hand_straight
    HandCategory.FLUSH -> Res.string.hand_flush
    HandCategory.FULL_HOUSE -> Res.string.hand_full_house
    HandCategory.FOUR_OF_A_KIND -> Res.string.hand_four_of_a_kind
    HandCategory.STRAIGHT_FLUSH -> Res.string.hand_straight_flush
})

/**
 * Feeds the board breakdown for the seat at analysing: its range, tags and history, the dealt
 * board cards, and a dead mask built from usedCardsExcept(analysing). Restored history steps and
 * kept ranges go back through the view model for the same seat.
 */
@Composable
internal fun overlayContent(
    state: EquityUiState,
    analysing: Int,
    player: PlayerInput,
    vm: EquityViewModel,
    padding: PaddingValues,
) {
    // The restore and keep callbacks are remembered per view model and seat, so the breakdown gets
    // stable lambdas. The random-flop callback is keyed on the whole state, so it always deals
    // from the current flop subset.
    BoardBreakdownScreen(
        playerLabel = playerLabel(state, analysing),
        range = player.range,
        tags = player.tags,
        board = state.board.filterNotNull(),
        deadMask = CardBits.of(state.usedCardsExcept(analysing)),
        // The breakdown only matches the players while the result covers all of them.
        stats = state.result?.let { result ->
            result.ranges
                .getOrNull(analysing)
                ?.takeIf { result.players.size == state.players.size }
        },
        subrangeNames = state.subrangeNames,
        history = player.history,
        onRestore = remember(vm, analysing) { { index -> overlaySelectIndex(vm, analysing, index) } },
        onKeep = remember(vm, analysing) { { range, tags -> overlayApplyRange(vm, analysing, range, tags) } },
        onClose = vm::closeBoardAnalysis,
        onRandomFlop = remember(vm, state) { { vm.dealRandomFlop(state.flopSubset) } },
        onSubset = vm::setFlopSubset,
        contentPadding = padding,
        subset = state.flopSubset,
    )
}

/** Restores the analysed player's range to history step [index]. */
private fun overlaySelectIndex(vm: EquityViewModel, analysing: Int, index: Int) {
    vm.restoreRangeStep(analysing, index)
}

/** Keeps the range (and its colouring) picked in the breakdown for the analysed player. */
private fun overlayApplyRange(vm: EquityViewModel, analysing: Int, range: HandRange, tags: RangeTags) {
    vm.keepRange(analysing, range, tags)
}

/**
 * Builds the tools list: the summary at three or more seats, the next-card section when shown, and
 * the distributions when there are any. The summary and distribution items are keyed, so they keep
 * their item state when the unkeyed next-card item appears or disappears.
 */
private fun LazyListScope.toolsLazyContent(state: EquityUiState, distributions: List<Pair<Int, EquityDistribution>>, vm: EquityViewModel) {
    if (state.players.size >= SUMMARY_FROM_PLAYERS) {
        item(key = "summary") {
            EquitySummary(state, leadPlayer(state))
        }
    }
    if (state.nextCardShown) {
        item { NextCardSection(state, vm) }
    }
    if (distributions.isNotEmpty()) {
        item(key = "distribution") {
            DistributionSection(state, distributions, vm)
        }
    }
    // With none of the three sections present, the list gets one empty item instead of no items.
    if (!state.nextCardShown && distributions.isEmpty() && state.players.size < SUMMARY_FROM_PLAYERS) {
        item { Unit }
    }
}

/**
 * Builds a keyed header, a notes preview, the board and one keyed row per player. Here the notes
 * item is added even for blank notes, and no next-card, action or distribution rows follow.
 */
private fun LazyListScope.inputsLazyContent(
    state: EquityUiState,
    vm: EquityViewModel,
    guideTarget: GuideTarget?,
    bench: Boolean,
) {
    item(key = "header") { Header(state, vm) }
    item(key = "notes") { NotesPreview(state.notes, vm) }
    // The board section is highlighted while the guide's current step targets BOARD.
    item {
        BoardSection(
            state,
            vm,
            guideTarget == GuideTarget.BOARD,
            bench,
        )
    }
    if (state.players.isNotEmpty()) {
        // Player ids are the item keys, so each card keeps its state when players are reordered;
        // Compose requires these keys to be unique.
        itemsIndexed(state.players, key = { _, player -> player.id }) { index, player ->
            PlayerRow(
                index = index,
                state = state,
                player = player,
                vm = vm,
                isGuide = guideTarget == inputGuideTarget(index),
                bench = bench,
            )
        }
    }
}

/**
 * Stores a range and its tags for the seat at editing through setRange, the same call the range
 * editor's onDone makes.
 */
private fun overlaySaveRange(vm: EquityViewModel, editing: Int, range: HandRange, tags: RangeTags) {
    vm.setRange(editing, range, tags)
}


/**
 * Appends the main input list to the given LazyListScope in a fixed order: header, notes preview
 * if any, board, next card (tools only), one row per player, the action row, then distributions
 * (tools only). guideTargetItem and the distribution scroll in EquityInputs count items in this
 * order, so both must change with it. Only the player rows and the distribution item carry keys.
 */
private fun equityInputsColumn(
    state: EquityUiState,
    withTools: Boolean,
    distributions: List<Pair<Int, EquityDistribution>>,
    vm: EquityViewModel,
    guide: GuideTarget?,
    bench: Boolean,
    compactRows: Boolean,
    lead: Int?,
    ruleColor: Color,
    inkColor: Color,
    lazyColumn: LazyListScope,
) {
    lazyColumn.item { Header(state, vm) }
    if (state.notes.isNotBlank()) {
        lazyColumn.item { NotesPreview(state.notes, vm) }
    }
    lazyColumn.item { BoardSection(state, vm, guide == GuideTarget.BOARD, bench) }
    if (withTools && state.nextCardShown) {
        lazyColumn.item { NextCardSection(state, vm) }
    }
    // Player ids key the rows here too, so each row keeps its remembered menu flag when seats are
    // reordered. Rows get the compact flag and the lead seat index computed once by the caller.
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
        // Actions wrap onto new lines on narrow widths. The weighted spacer pushes clear-all to
        // the end of whichever line it lands on.
        FlowRow(
            Modifier.fillMaxWidth()
                .drawBehind {
                    // Hairline rule along the top edge of the action row.
                    val stroke = 1.dp.toPx()
                    // The rule is a rect one stroke high at y = 0, drawn behind the row so it sits
                    // inside the row's top padding.
                    drawRect(
                        color = ruleColor,
                        size = size.copy(height = stroke),
                    )
                }
                .padding(vertical = Space.md),
            verticalArrangement = Arrangement.spacedBy(Space.sm),
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Add-player shows only below the game's maxPlayers. At the limit the action is
            // removed, not disabled.
            if (state.players.size < state.game.maxPlayers) {
                FrameAction(
                    stringResource(Res.string.add_player),
                    onClick = vm::addPlayer,
                    leading = {
                        LineIconView(
                            LineIcon.ADD,
                            inkColor,
                            Modifier.size(14.dp),
                        )
                        Spacer(Modifier.width(Space.xs))
                    },
                    modifier = Modifier.testTag("add-player"),
                )
            }
            // The notes button and the notes preview never show together: blank notes get this
            // button, while non-blank notes get the preview item near the top.
            if (state.notes.isBlank()) {
                NotesButton(state, vm)
            }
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

/**
 * Undo glyph drawn at 30% alpha while there is nothing to undo.
 */
@Composable
private fun UndoIcon(iconColor: Color, state: EquityUiState) {
    LineIconView(
        LineIcon.UNDO,
        iconColor.copy(alpha = if (state.canUndo) 1f else 0.3f),
        Modifier.size(20.dp),
    )
}

@Composable
private fun BookmarkIcon(iconColor: Color) {
    LineIconView(LineIcon.BOOKMARK, iconColor, Modifier.size(20.dp))
}

@Composable
private fun ShareIcon(iconColor: Color) {
    LineIconView(LineIcon.SHARE, iconColor, Modifier.size(20.dp))
}

/** Closes the share menu and shares [shareText] as plain text. */
private fun shareTextClick(share: (String) -> Unit, shareText: String, shareMenu: MutableState<Boolean>) {
    // The menu closes first, the share event is logged, then the text goes to the share function.
    shareMenu.value = false
    Telemetry.event("share", "method" to "text")
    share(shareText)
}

/** Share-menu entries: image first, then plain text. */
@Composable
private fun ColumnScope.ShareMenuItems(
    share: (String) -> Unit,
    shareText: String,
    shareMenu: MutableState<Boolean>,
    shareImageDialog: MutableState<Boolean>,
) {
    // The image entry only swaps flags: it closes the menu and opens the image dialog. Its lambda
    // is remembered with no keys, so it keeps the MutableState objects from the first composition.
    DropdownMenuItem(
        text = { ShareImageLabel() },
        onClick = remember {
            {
                shareMenu.value = false
                shareImageDialog.value = true
            }
        },
        modifier = Modifier.testTag("menu-share-image"),
    )
    // The text entry's lambda is keyed on share and shareText, so an edited spot yields a new
    // lambda carrying the new text.
    DropdownMenuItem(
        text = { ShareLabel() },
        onClick = remember(share, shareText) {
            { shareTextClick(share, shareText, shareMenu) }
        },
        modifier = Modifier.testTag("menu-share"),
    )
}

/** Closes the picker and switches to [game]. */
private fun selectGame(vm: EquityViewModel, game: GameType, open: MutableState<Boolean>) {
    open.value = false
    vm.setGame(game)
}

@Composable
private fun GameNameText(names: Map<GameType, String>, game: GameType) {
    Text(names.getValue(game))
}

/**
 * The 14dp spacer stands in for the check mark, so every entry's text starts at the same position.
 */
@Composable
private fun GameCheckIcon(game: GameType, state: EquityUiState) {
    if (game == state.game) {
        LineIconView(LineIcon.CHECK, MaterialTheme.colorScheme.onSurface, Modifier.size(14.dp))
    } else {
        Spacer(Modifier.size(14.dp))
    }
}

@Composable
private fun ColumnScope.GameMenuItems(
    vm: EquityViewModel,
    names: Map<GameType, String>,
    open: MutableState<Boolean>,
    state: EquityUiState,
) {
    // Test tags: Hold'em gets game-holdem, and every other game gets omaha- followed by its
    // hole-card count, such as omaha-4 when holeCards is 4.
    for (game in GameType.entries) {
        DropdownMenuItem(
            text = { GameNameText(names, game) },
            onClick = remember(vm, game) { { selectGame(vm, game, open) } },
            modifier = Modifier.testTag(
                if (game == GameType.HOLDEM) "game-holdem" else "omaha-${game.holeCards}",
            ),
            leadingIcon = { GameCheckIcon(game, state) },
        )
    }
}

/**
 * Disabled while the name is blank. The click lambda is keyed only on the view model and onDismiss
 * but reads name.value when tapped, so it saves the latest text without being rebuilt.
 */
@Composable
private fun SaveSpotButton(vm: EquityViewModel, onDismiss: () -> Unit, name: MutableState<String>) {
    TextButton(
        onClick = remember(vm, onDismiss) {
            {
                vm.saveSpot(name.value)
                onDismiss()
            }
        },
        modifier = Modifier.testTag("spot-save"),
        enabled = name.value.isNotBlank(),
    ) { SaveLabel() }
}

private val Spacing = FloplineTokens.Space

/**
 * Full-size seat body: the split-bar slot, a header with the seat marker, the player menu and a
 * Hold'em-only cards/range toggle, then the cards or range summary beside the equity badge,
 * optional outs and range-class lines, and the category strip. A secondary click anywhere opens
 * the player menu through the shared menu flag. A folded seat draws at 55% alpha.
 */
@Composable
private fun ColumnScope.playerRowContent(
    top: @Composable () -> Unit,
    player: PlayerInput,
    menu: MutableState<Boolean>,
    equity: PlayerEquity?,
    marker: Color,
    index: Int,
    state: EquityUiState,
    vm: EquityViewModel,
    mode: InputMode,
    lead: Boolean,
) {
    top()
    Column(
        Modifier
            .fillMaxWidth()
            .onSecondaryClick { menu.value = true }
            .alpha(if (player.folded) 0.55f else 1f),
    ) {
        // Header: player menu + cards/range toggle (Hold'em only).
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(marker))
            Spacer(Modifier.width(Spacing.sm))
            PlayerMenu(
                index = index, player = player, state = state, vm = vm,
                modifier = Modifier.weight(1f),
                openState = menu,
            )
            if (state.game == GameType.HOLDEM) {
                // The toggle's positions follow InputMode.entries, so the options, the selected
                // ordinal and the tags stay in step. For the first seat the tags are p0-cards and
                // p0-range.
                SegmentedControl(
                    options = InputMode.entries.map {
                        stringResource(
                            when (it) {
                                InputMode.CARDS -> Res.string.mode_cards
                                InputMode.RANGE -> Res.string.mode_range
                            }
                        )
                    },
                    selected = mode.ordinal,
                    onSelect = { new: Int -> vm.setMode(index, InputMode.entries[new]) },
                    tags = InputMode.entries.map { "p$index-${it.name.lowercase()}" },
                    height = 32.dp,
                    textStyle = FloplineType.labelMd,
                    modifier = Modifier.widthIn(min = 136.dp, max = 200.dp).width(IntrinsicSize.Max),
                )
            }
        }

        Spacer(Modifier.height(Spacing.sm))

        // Cards or range summary + equity badge side by side.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                if (mode == InputMode.CARDS) {
                    // Games with more than four hole cards use the xs gap and the rest use sm.
                    // Slot width shrinks from 46dp for Hold'em to 29dp for six cards.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(
                            if (state.game.holeCards > 4) Spacing.xs else Spacing.sm,
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val holeHeight = when (state.game) {
                            GameType.HOLDEM -> 46.dp
                            GameType.OMAHA -> 40.dp
                            GameType.OMAHA5 -> 34.dp
                            GameType.OMAHA6 -> 29.dp
                        }
                        player.cards.forEachIndexed { ci, card ->
                            val slot = Slot.Hole(index, ci)
                            CardSlot(
                                card = card,
                                width = holeHeight,
                                selected = state.picker == slot,
                                testTag = "p$index-c$ci",
                            ) { vm.openPicker(slot) }
                        }
                        if (player.cards.all { it == null } && state.game.holeCards <= 4) {
                            val label = stringResource(Res.string.random_hand)
                            val style = FloplineType.monoMd
                            // fits resets to true whenever the label text changes, then
                            // onTextLayout sets it. A layout that still overflows after autosize
                            // reaches 60% of the font size is not drawn.
                            var fits by remember(label) { mutableStateOf(true) }
                            // One word per line; the label stays hidden while it overflows.
                            Text(
                                label.replace(' ', '\n'),
                                style = style,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = label.count { it == ' ' } + 1,
                                autoSize = TextAutoSize.StepBased(
                                    minFontSize = style.fontSize * 0.6f,
                                    maxFontSize = style.fontSize,
                                ),
                                modifier = Modifier.drawWithContent { if (fits) drawContent() },
                                onTextLayout = { fits = !it.hasVisualOverflow },
                            )
                        }
                    }
                } else {
                    RangeSummary(player, marker, Modifier.testTag("p$index-range-edit")) {
                        vm.openRangeEditor(index)
                    }
                    // The subrange line shows only when the tags mark something inside the current
                    // range. Its stats use this seat's range breakdown from the result only while
                    // the result's player count matches the seats.
                    val tagged = !player.tags.isEmptyFor(player.range)
                    if (tagged) {
                        SubrangeEquityLine(
                            stats = subrangeStats(
                                range = player.range,
                                tags = player.tags,
                                breakdown = state.result
                                    ?.takeIf { it.players.size == state.players.size }
                                    ?.ranges?.getOrNull(index),
                            ),
                            names = state.subrangeNames,
                            modifier = Modifier.padding(top = Spacing.sm, end = Spacing.sm)
                                .testTag("p$index-subranges"),
                            showOdds = state.showOdds,
                        )
                    }
                }
                // real means the seat has input: a non-empty range in range mode, or at least one
                // card in cards mode.
                val real = if (mode == InputMode.RANGE) !player.range.isEmpty else player.cards.any { it != null }
                // hit only decides whether the row appears. OutsIndicator checks again and draws
                // nothing unless the seat is in cards mode with every hole card set on a flop or
                // turn, so preflop this row can hold no outs text.
                val hit = !player.folded && state.game == GameType.HOLDEM && real &&
                    state.knownBoardCount < 5
                // The range split is eligible from preflop to the turn. Below three board cards,
                // however, rangeDistribution returns null and RangeClassLine draws nothing.
                val splitEligible = mode == InputMode.RANGE && real && state.knownBoardCount in 0..4
                if (hit || splitEligible) {
                    FlowRow(
                        Modifier.padding(top = Spacing.xs),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    ) {
                        if (hit) OutsIndicator(player, state.game, index, state.knownBoardCount, state.showOdds, state.knownBoard)
                        if (splitEligible) RangeClassLine(
                            distribution = rangeDistribution(player.range, state.knownBoard),
                            current = state.knownBoardCount,
                            uniform = !player.range.isWeighted,
                            showOdds = state.showOdds,
                        )
                    }
                }
            }
            Spacer(Modifier.width(Spacing.sm))
            // The badge's weight of 0.8 against the input column's 1 gives it 0.8 / 1.8, about
            // 44%, of the width left after the spacer.
            EquityBadge(
                equity = equity,
                lead = lead,
                dimmed = state.calculating,
                showOdds = state.showOdds,
                folded = player.folded,
                modifier = Modifier.weight(0.8f),
            )
        }

        // Category-share strip: the top three hand categories, left out for a single exact sample.
        if (!player.folded) {
            // Categories under 0.005 are left out before the three largest are taken, so
            // shares that would print as 0% never fill a slot.
            val best = equity?.categories?.withIndex()?.filter { it.value >= 0.005 }
                ?.sortedByDescending { it.value }?.take(3)
                ?.takeIf { state.result?.let { it.method == EquityMethod.EXACT && it.samples == 1L } != true }
            // The category list's position is used as the HandCategory.entries index. best and
            // names are null together, so the names!! below holds whenever best is non-null. For
            // shares of 0.003, 0.41, 0.33 and 0.22, the 0.003 one is dropped and the other three
            // print in that order.
            val names = best?.map { categoryName(HandCategory.entries[it.index]) }
            // With no categories, the spacer and an empty one-line Text are still drawn, so a
            // seat's height does not change when figures arrive.
            Spacer(Modifier.height(Spacing.md))
            val stripText = best?.mapIndexed { i, v -> "${names!![i]} ${formatPercent(v.value, 0)}" }
                ?.joinToString(" · ") ?: ""
            Text(
                stripText,
                style = FloplineType.monoMd,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The player's outs: unseen cards that lift the made hand on the next card, with the chance to hit
 * one by the river. Shown for two known hole cards on a flop or turn; a range has no single count.
 */
@Composable
private fun OutsIndicator(
    player: PlayerInput,
    game: GameType,
    index: Int,
    knownBoardCount: Int,
    showOdds: Boolean,
    board: List<Card>,
) {
    val hole = player.cards.filterNotNull()
    // Returns early for a seat not in cards mode, a partly filled hand, or a board that is not
    // three or four cards. hole[0] and hole[1] are read only after this check.
    if (player.mode != InputMode.CARDS || hole.size != game.holeCards || knownBoardCount !in 3..4) return
    // remember keyed on hole and board reruns the scan over Card.ALL only when either changes.
    // Each unseen card is classified on the board plus that card, and it counts as an out when the
    // made hand ranks above the current one.
    val outs = remember(hole, board) {
        val now = BoardAnalysis.classify(hole[0], hole[1], board).made
        // MadeHand is ordered strongest first.
        Card.ALL.count { it !in hole && it !in board && BoardAnalysis.classify(hole[0], hole[1], board + it).made < now }
    }
    // Unseen cards count only the player's own hole cards and the board: 47 on the flop, 46 on the turn.
    val chance = PotOdds.hitProbability(outs, 5 - knownBoardCount, Card.DECK_SIZE - hole.size - knownBoardCount)
    // For example, on the flop 9 outs go to hitProbability with 2 cards to come and 47 unseen. The
    // result prints as a percentage or as odds, depending on showOdds.
    Text(
        pluralStringResource(Res.plurals.outs, outs, outs) + " · " + formatEquity(chance, showOdds),
        style = FloplineType.monoMd,
        maxLines = 1,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.testTag("p$index-outs"),
    )
}

/**
 * The range split by made hand on the known board: the street, then the three largest classes with
 * their share, and their combo count when every combo weighs the same ([uniform]).
 */
@Composable
private fun RangeClassLine(distribution: BoardBreakdown?, current: Int, uniform: Boolean, showOdds: Boolean) {
    // A null or zero-weight breakdown draws nothing, so an empty range, or a board below three
    // cards, leaves no line.
    val shown = distribution?.takeIf { it.totalWeight > 0 } ?: return
    // Any count other than 3 gets the turn label.
    val street = stringResource(if (current == 3) Res.string.street_flop else Res.string.street_turn)
    // Classes are ranked by weight rather than combo count, so a weighted range orders by its
    // weighted share. The combo count in parentheses is added only for uniform ranges.
    val parts = shown.made.entries.sortedByDescending { it.value.weight }.take(3).map { (made, stat) ->
        "${madeName(made)} ${formatEquity(shown.fraction(stat), showOdds)}" +
            if (uniform) " (${stat.combos.size})" else ""
    }
    Text(
        (listOf(street) + parts).joinToString(" · "),
        style = FloplineType.monoMd,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** [range] broken down by made hand on [board]; null before the flop, where no hand is made yet. */
@Composable
private fun rangeDistribution(range: HandRange, board: List<Card>): BoardBreakdown? =
    remember(range, board) { if (board.size >= 3) BoardAnalysis.breakdown(range, board) else null }


// Summary list of player rows, each with its label, equity bar and equity figure.
@Composable
private fun ColumnScope.equitySummaryContent(
    state: EquityUiState,
    result: EquityResult?,
    colors: PokerColors,
    lead: Int?,
) {
    // r comes from getOrNull, and EquitySummary passes a null result when the counts differ. A
    // stale result therefore leaves dashes rather than another seat's figure.
    state.players.forEachIndexed { i, player ->
        val r = result?.players?.getOrNull(i)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .alpha(if (player.folded) 0.55f else 1f)
                .testTag("summary-p$i"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(10.dp).background(colors.player(i)))
            Spacer(Modifier.width(Space.sm))
            Text(
                text = playerLabel(state, i),
                style = FloplineType.bodyMd,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A folded seat gets no bar and no spacer, only the folded label at the end.
            if (!player.folded) {
                // Thin equity bar — flat, hairline track.
                Box(
                    modifier = Modifier
                        .width(64.dp)
                        .height(4.dp)
                        .background(colors.hairline),
                ) {
                    if (r != null) {
                        // The fill takes the equity as a fraction of the 64dp track, clamped to
                        // 0..1; an equity of 0.5 fills 32dp.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(r.equity.toFloat().coerceIn(0f, 1f))
                                .background(colors.ink),
                        )
                    }
                }
                Spacer(Modifier.width(Space.md))
            }
            val label = when {
                player.folded -> stringResource(Res.string.folded)
                r != null -> formatEquity(r.equity, state.showOdds)
                else -> "—"
            }
            val labelStyle = if (player.folded) FloplineType.bodySm else FloplineType.figureSm
            // The lead seat's label uses the accent's contrast colour over the highlighter. Seats
            // with a figure use ink, and dashes and folded labels use the muted colour.
            val labelColor = when {
                lead != null && lead == i -> colors.onAccent
                r != null && !player.folded -> colors.ink
                else -> colors.muted
            }
            Text(
                text = label,
                style = labelStyle,
                color = labelColor,
                textAlign = TextAlign.End,
                maxLines = 1,
                modifier = Modifier
                    .widthIn(min = 64.dp)
                    .alpha(if (state.calculating) 0.6f else 1f)
                    .highlighter(lead != null && lead == i, colors.accent),
            )
        }
        // A hairline separates each pair of rows, with none after the last row.
        if (i < state.players.lastIndex) Hairline()
    }
}

/** The same text with normal spaces replaced by non-breaking ones. */
private fun nonBreakingSpaces(text: String): CharSequence = text.replace(' ', '\u00A0')

// Draws a 1dp rule along the top edge of the status line.
private fun DrawScope.statusLineDivider(rule: Color) {
    // Draws a rect one dp high from the top-left corner across the full width.
    drawRect(color = rule, topLeft = Offset.Zero, size = size.copy(height = 1.dp.toPx()))
}


/**
 * Main inputs screen: a weighted lazy list built by equityInputsColumn, with the guide card and
 * status line pinned under it, plus the card picker sheet while a slot is open. Two effects scroll
 * the list: one per guide step, and one that jumps to the distributions in store mode. Tapping the
 * status line sets a local flag that shows the method help dialog.
 */
@Composable
private fun EquityInputs(
    state: EquityUiState,
    vm: EquityViewModel,
    contentPadding: PaddingValues,
    withTools: Boolean,
    bench: Boolean = false,
) {
    // Bench mode always uses compact rows; otherwise it depends on the player count for the window width.
    val compactRows = bench || state.players.size >= compactFrom(LocalWindowWidth.current)
    // Distributions are recomputed only when the result or the player list changes, the same keys
    // ToolsPane uses.
    val distributions = remember(state.result, state.players) { state.distributions() }
    val listState = rememberLazyListState()
    val guide = guideTarget(state.guideStep)
    // Runs on each guide-step change and animates to the targeted item. The result step has no
    // item, so the list stays where it is.
    LaunchedEffect(state.guideStep) {
        guideTargetItem(state, withTools)?.let { listState.animateScrollToItem(it) }
    }
    val showDistribution = withTools && state.storeMode && state.distributionOpen && distributions.isNotEmpty()
    // Keyed on showDistribution and state.nextCards, so the jump repeats when either changes.
    // Unlike the guide scroll, scrollToItem jumps without animation.
    LaunchedEffect(showDistribution, state.nextCards) {
        if (showDistribution) {
            // Jump to the distribution section, which follows the optional notes and next-card rows.
            val notes = if (state.notes.isNotBlank()) 1 else 0
            // nextCardShown is counted without checking withTools, because showDistribution
            // already requires withTools, matching equityInputsColumn.
            val nextCard = if (state.nextCardShown) 1 else 0
            // The distribution section's index follows the item order of equityInputsColumn, so
            // adding or removing an item before it means changing this sum. With notes, no
            // next-card row and 4 players, the index is 3 + 1 + 0 + 4 = 8.
            listState.scrollToItem(3 + notes + nextCard + state.players.size)
        }
    }
    var methodHelp by remember { mutableStateOf(false) }
    if (methodHelp) {
        MethodHelpDialog { methodHelp = false }
    }
    val inkColor = PokerTheme.colors.ink
    val ruleColor = PokerTheme.colors.hairline
    Column(
        Modifier
            .fillMaxSize()
            .padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding()),
    ) {
        val lead = leadPlayer(state)
        // The list takes the column's weight, so the guide card and status line keep their natural
        // height at the bottom.
        LazyColumn(
            Modifier.weight(1f),
            listState,
            PaddingValues(Space.gutterPhone, Space.sm, Space.gutterPhone, Space.lg),
        ) {
            equityInputsColumn(state, withTools, distributions, vm, guide, bench, compactRows, lead, ruleColor, inkColor, this)
        }
        state.guideStep?.let { GuideCard(it, vm) }
        StatusLine(state) { methodHelp = true }
    }
    // For a hole slot the title names the seat. The sheet gets every used card, the slot's current
    // card, the pick and clear actions for this slot, and close.
    state.picker?.let { slot ->
        val title = when (slot) {
            is Slot.Board -> stringResource(Res.string.pick_board_card)
            is Slot.Hole -> stringResource(Res.string.pick_player_card, playerLabel(state, slot.player))
            is Slot.Dead -> stringResource(Res.string.pick_dead_card)
        }
        CardPickerSheet(
            title,
            state.usedCards,
            state.cardAt(slot),
            vm::pick,
            { vm.clearSlot(slot) },
            vm::closePicker,
        )
    }
}

/**
 * Thin bar that splits its width among the active seats by equity, each segment in its seat's
 * colour. It shows a plain hairline track when there is nothing to split.
 */
@Composable
internal fun EquitySplitBar(state: EquityUiState, modifier: Modifier = Modifier) {
    val result = state.result
    // Only trust a result that matches the current player list and has at least
    // two active players.
    val displayResult = result?.takeIf {
        it.players.size == state.players.size && state.activeCount >= 2
    }
    val colors = PokerTheme.colors

    // Weights are the raw equities and Row normalizes them, so 0.62 and 0.38 give segments in that
    // ratio, less the xxs gaps. Shares at or below 0.001 are dropped, which also keeps zero out of
    // Modifier.weight, which requires a positive value.
    val shares: List<Pair<Int, Float>> = if (displayResult == null) {
        emptyList()
    } else {
        state.players.indices
            .filter { !state.players[it].folded }
            .map { it to displayResult.players[it].equity.toFloat() }
            .filter { (_, share) -> share > 0.001f }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .alpha(if (state.calculating) 0.6f else 1f)
            .testTag("equity-split"),
        horizontalArrangement = Arrangement.spacedBy(Space.xxs),
        verticalAlignment = Alignment.Top,
    ) {
        if (shares.isEmpty()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(colors.hairline),
            )
        } else {
            shares.forEach { (index, share) ->
                Box(
                    Modifier
                        .weight(share)
                        .fillMaxHeight()
                        .background(colors.player(index)),
                )
            }
        }
    }
}


/**
 * An empty slot prints as ?.
 */
private fun shareTextCardLabel(card: Card?): CharSequence = card?.toString() ?: "?"

@Composable
private fun SaveSpotDialogCancelButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text(stringResource(Res.string.cancel))
    }
}

@Composable
private fun SaveSpotDialogNameField(nameDelegate: MutableState<String>) {
    // Delegating to the passed MutableState lets the field read and write the caller's name state
    // directly, so the caller sees each edit.
    var name by nameDelegate
    LedgerField(
        value = name,
        // Spot names are capped at 60 characters.
        onValueChange = { name = it.take(60) },
        label = stringResource(Res.string.range_name),
        textStyle = FloplineType.bodyLg,
        keyboardOptions = doneKeyboardOptions(),
        keyboardActions = rememberDoneKeyboardActions(),
        modifier = Modifier.keyboardField().testTag("spot-name"),
    )
}

@Composable
private fun BoardSectionHeader(state: EquityUiState, vm: EquityViewModel) {
    // The random-deal menu stays for Hold'em even on a full board, while the other games drop it
    // once five board cards are known.
    if (state.game == GameType.HOLDEM || state.knownBoardCount < 5) {
        RandomDealMenu(state, vm)
        Spacer(Modifier.width(Space.sm))
    }
    // Clear is disabled while no board card is known.
    FrameAction(
        stringResource(Res.string.clear),
        onClick = { vm.clearBoard() },
        modifier = Modifier.testTag("board-clear"),
        enabled = state.knownBoardCount > 0,
    )
}

@Composable
private fun BoardSectionCards(state: EquityUiState, vm: EquityViewModel, inRail: Boolean) {
    // DEAL spacing: flop breathes from turn/river.
    val dealGap = Space.xs
    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacers before the turn and river are row children themselves. The gap before each
        // of those cards is therefore sm + xs + sm instead of sm.
        state.board.forEachIndexed { idx, card ->
            if (idx == 3 || idx == 4) Spacer(Modifier.width(dealGap))
            val slot = Slot.Board(idx)
            CardSlot(
                card = card,
                width = if (inRail) 40.dp else 52.dp,
                selected = state.picker == slot,
                testTag = "board-$idx",
                onClick = { vm.openPicker(slot) },
            )
        }
    }
    // Dead cards sit directly under the board cards.
    Spacer(Modifier.height(Space.md))
    DeadCardsRow(state, vm)
    // On the bench rail the board slots shrink to 40dp, and the card grid follows the dead cards.
    if (inRail) {
        CardGrid(state, vm, modifier = Modifier.padding(top = Space.sm))
    }
}

/**
 * Maps a toggle position to InputMode.entries, the same order the toggle lists its options.
 */
private fun playerRowModeSelected(vm: EquityViewModel, index: Int, entryIndex: Int) {
    vm.setMode(index, InputMode.entries[entryIndex])
}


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
    // On the bench the whole row is the focus target: a tap focuses the seat, and the focused row
    // gets the tonal fill plus a 3dp stripe in the seat colour along its left edge. Off the bench
    // none of this is applied, and only the secondary click and fold alpha remain.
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
        // The seat number is 1-based and zero-padded: seat 0 shows 01 and seat 11 shows 12.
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
        // Compact hole slots are narrower than the full row's: 32dp for Hold'em down to 20dp for
        // six cards.
        if (mode == InputMode.CARDS) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(space.xs),
                verticalAlignment = Alignment.Top,
            ) {
                player.cards.forEachIndexed { ci, card ->
                    val slot = Slot.Hole(index, ci)
                    val size = when (state.game) {
                        GameType.HOLDEM -> 32.dp
                        GameType.OMAHA -> 26.dp
                        GameType.OMAHA5 -> 22.dp
                        GameType.OMAHA6 -> 20.dp
                    }
                    CardSlot(
                        card = card,
                        width = size,
                        selected = state.picker == slot,
                        testTag = "p$index-c$ci",
                        onClick = { vm.openPicker(slot) },
                    )
                }
            }
        } else {
            val text = if (player.range.isEmpty) {
                pointerAwareString(Res.string.range_any, Res.string.range_any_pointer)
            } else player.range.toNotation()
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        // On the bench, tapping a range only focuses the seat; elsewhere it opens
                        // the range editor.
                        if (bench) vm.focusPlayer(index) else vm.openRangeEditor(index)
                    }
                    .drawBehind {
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
        // Same rules as the summary label: the folded text, the formatted equity, or a dash when
        // this seat has no result.
        val cellText = when {
            player.folded -> stringResource(Res.string.folded)
            equity != null -> formatEquity(equity.equity, state.showOdds)
            else -> "—"
        }
        val cellStyle =
            if (player.folded) FloplineType.bodySm else FloplineType.figureMd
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
    if (
        mode == InputMode.RANGE && !player.tags.isEmptyFor(player.range)
    ) {
        // A result only describes this seat while its player count matches the current table.
        val breakdown = state.result
            ?.takeIf { it.players.size == state.players.size }
            ?.ranges?.getOrNull(index)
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


// Header row: game picker, undo and spots actions, and the share menu with its image dialog.
@Composable
private fun Header(state: EquityUiState, vm: EquityViewModel) {
    // The share flags are local to the header. The image dialog is composed here whenever its flag
    // is set.
    var shareMenu by remember { mutableStateOf(false) }
    var shareImageDialog by remember { mutableStateOf(false) }
    if (shareImageDialog) ShareImageDialog(state) { shareImageDialog = false }
    val share = rememberShareText()
    // The share text is rebuilt on every recomposition, so whatever is sent reflects the current
    // state.
    val text = shareText(state)
    val gate = LocalProGate.current
    // Share commands posted to AppCommands are consumed here.
    val cmd by AppCommands.pending.collectAsState()
    // take returns true only for the collector that claims the command, so each posted share
    // command runs once even though Overlay collects the same pending flow.
    LaunchedEffect(cmd) {
        when (cmd) {
            AppCommand.SHARE_TEXT -> if (AppCommands.take(AppCommand.SHARE_TEXT)) {
                Telemetry.event("share", "method" to "text")
                share(text)
            }
            AppCommand.SHARE_IMAGE -> if (AppCommands.take(AppCommand.SHARE_IMAGE)) {
                // An image share goes through the dialog, not straight to the sharer, and only
                // behind the Pro gate.
                gate.run(ProFeature.SHARE_IMAGE) { shareImageDialog = true }
            }
            else -> Unit
        }
    }
    val ink = MaterialTheme.colorScheme.onSurface
    Column {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            GamePicker(state, vm)
            Spacer(Modifier.weight(1f))
            IconAction(stringResource(Res.string.undo), vm::undo, Modifier.testTag("undo"), enabled = state.canUndo) {
                UndoArrow(ink, Modifier.size(16.dp))
            }
            IconAction(stringResource(Res.string.spots_title), vm::openSpots, Modifier.testTag("spots")) {
                SavedFolder(ink, Modifier.size(16.dp))
            }
            // Share menu anchored to the share icon's own box.
            Box(contentAlignment = Alignment.TopStart) {
                IconAction(stringResource(Res.string.share_label), { shareMenu = true }, Modifier.testTag("share")) {
                    ShareGlyph(ink, Modifier.size(16.dp))
                }
                LedgerMenu(
                    shareMenu,
                    { shareMenu = false },
                    modifier = Modifier.exposeTestTags(),
                ) {
                    // Text sharing happens straight away. Image sharing closes the menu and opens
                    // the dialog only through the Pro gate.
                    LedgerItem(stringResource(Res.string.share_text_label)) {
                        shareMenu = false
                        Telemetry.event("share", "method" to "text")
                        share(text)
                    }
                    LedgerItem(stringResource(Res.string.share_image_label)) {
                        shareMenu = false
                        gate.run(ProFeature.SHARE_IMAGE) { shareImageDialog = true }
                    }
                }
            }
        }
        Spacer(Modifier.height(Space.sm))
    }
}

/**
 * The single active seat that clearly leads in equity, or null on a tie, when fewer than
 * two players are active, or when the result does not match the current players.
 */
internal fun leadPlayer(state: EquityUiState): Int? {
    val result = state.result
        ?.takeIf { it.players.size == state.players.size && state.activeCount >= 2 }
        ?: return null
    val active = state.players.indices.filter { !state.players[it].folded }
    val max = active.maxByOrNull { result.players[it].equity } ?: return null
    val top = result.players[max].equity
    // Ties are counted with a 1e-9 tolerance. Equities of 0.5 and 0.5 put two seats at the top and
    // give no leader, while 0.6 and 0.4 give seat 0.
    val tied = active.count { result.players[it].equity >= top - 1e-9 }
    return if (tied == 1) max else null
}

/**
 * One player row inside a ledger section, keyed to the seat colour of [index]: the full row, or
 * the compact one when [compact]. [isGuide] marks the row the guide points at; the split bar
 * heads the first row.
 */
@Composable
internal fun PlayerRow(
    index: Int,
    player: PlayerInput,
    state: EquityUiState,
    vm: EquityViewModel,
    equity: PlayerEquity? = state.result?.takeIf { it.players.size == state.players.size }?.players?.getOrNull(index),
    compact: Boolean = false,
    bench: Boolean = false,
    guide: GuideTarget? = null,
    isGuide: Boolean = guide != null && guide == inputGuideTarget(index),
    lead: Int? = null,
    isLead: Boolean = lead == index,
    splitBar: @Composable () -> Unit = {
        // Only the first player's row shows the split bar.
        if (index == 0) {
            EquitySplitBar(
                state,
                if (compact) Modifier.padding(top = Space.sm, bottom = Space.xs) else Modifier.padding(bottom = Space.md),
            )
        }
    },
) {
    val colors = PokerTheme.colors
    val marker = colors.player(index)
    // The effective mode, not player.mode, decides between cards and range here.
    val mode = state.effectiveMode(player)
    // The menu flag is shared between the row body and PlayerMenu, so a secondary click and the
    // menu itself open and close the same menu.
    val menu = remember { mutableStateOf(false) }

    if (compact) {
        LedgerSection(null, compact = true) {
            // Focus highlighting applies only on the bench, and only for the seat equal to
            // state.focused.
            CompactPlayerRow(splitBar, bench, vm, index, bench && index == state.focused, colors, player, mode, state, menu, equity, isLead)
        }
    } else {
        LedgerSection(null, highlighted = isGuide) {
            playerRowContent(splitBar, player, menu, equity, marker, index, state, vm, mode, isLead)
        }
    }
}

/** Player count from which rows turn compact for the given window width: 3 below the medium width, else 6. */
fun compactFrom(windowWidth: Dp): Int =
    if (windowWidth < FloplineTokens.Space.windowMedium) 3 else 6

/** Equity summary section; the result is shown only when it matches the current players. */
@Composable
internal fun EquitySummary(state: EquityUiState, lead: Int?) {
    val colors = PokerTheme.colors
    val result = state.result?.takeIf { it.players.size == state.players.size }

    LedgerSection(stringResource(Res.string.tab_equity)) {
        equitySummaryContent(state, result, colors, lead)
    }
}

/** The guide step a player row stands for: the first seat is "your hand", the second "their range". */
private fun inputGuideTarget(index: Int): GuideTarget? = when (index) {
    0 -> GuideTarget.YOUR_HAND
    1 -> GuideTarget.THEIR_RANGE
    else -> null
}

/** What guide [step] points at: your hand, their range, the board, then the result (no item). */
private fun guideTarget(step: Int?): GuideTarget? = when (step) {
    0 -> GuideTarget.YOUR_HAND
    1 -> GuideTarget.THEIR_RANGE
    2 -> GuideTarget.BOARD
    else -> null
}

/**
 * Index of the input list item the current guide step points at, in the order of
 * [equityInputsColumn]: header, optional notes, board, optional next card, then the players.
 */
private fun guideTargetItem(state: EquityUiState, withTools: Boolean): Int? {
    val notes = if (state.notes.isNotBlank()) 1 else 0
    // Without the tools the next-card item is not in the list, as in equityInputsColumn.
    val nextCard = if (withTools && state.nextCardShown) 1 else 0
    return when (guideTarget(state.guideStep)) {
        // The board follows the header and optional notes, so with notes it is item 2. Seat 0
        // follows the board and optional next card: with notes and a next card it is item 4, and
        // seat 1 is item 5.
        GuideTarget.BOARD -> 1 + notes
        GuideTarget.YOUR_HAND -> 2 + notes + nextCard
        GuideTarget.THEIR_RANGE -> 3 + notes + nextCard
        null -> null
    }
}

/** The guided tour's card under the list: the step's hint, skip, and next (done on the last step). */
@Composable
private fun GuideCard(step: Int, vm: EquityViewModel) {
    // Hints are picked by step and clamped to the list, so a step past the end reuses the last
    // hint instead of throwing.
    val hints = listOf(
        Res.string.intro_howto_1,
        Res.string.intro_howto_1,
        Res.string.intro_howto_2,
        Res.string.intro_howto_3,
    )
    Column(
        Modifier
            .fillMaxWidth()
            .background(PokerTheme.colors.tonal)
            .padding(horizontal = Space.gutterPhone, vertical = Space.sm)
            .testTag("guide-card"),
    ) {
        // The step shows 1-based over GUIDE_STEPS, so step 0 prints as 1 ahead of the hint.
        Text(
            "${step + 1}/${EquityReducer.GUIDE_STEPS} · ${stringResource(hints[step.coerceIn(0, hints.lastIndex)])}",
            style = FloplineType.bodyMd,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            TextAction(stringResource(Res.string.close), vm::skipGuide, Modifier.testTag("guide-skip"))
            // The forward button reads "got it" until the last step, where it reads done. Both
            // labels call nextGuideStep.
            TextAction(
                stringResource(if (step + 1 < EquityReducer.GUIDE_STEPS) Res.string.intro_got_it_cta else Res.string.done),
                vm::nextGuideStep,
                Modifier.testTag("guide-next"),
            )
        }
    }
}

/** Help behind the status line: how the equity is worked out. */
@Composable
private fun MethodHelpDialog(onDismiss: () -> Unit) {
    LedgerDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextAction(stringResource(Res.string.close), onDismiss, Modifier.testTag("method-help-close")) },
        title = { Text(stringResource(Res.string.intro_howto_title)) },
        text = { Text(stringResource(Res.string.intro_howto_3)) },
    )
}

@Composable
private fun UndoArrow(color: Color, modifier: Modifier) = LineIconView(LineIcon.UNDO, color, modifier)

@Composable
private fun SavedFolder(color: Color, modifier: Modifier) = LineIconView(LineIcon.BOOKMARK, color, modifier)

@Composable
private fun ShareGlyph(color: Color, modifier: Modifier) = LineIconView(LineIcon.SHARE, color, modifier)

/** A plain menu entry. */
@Composable
private fun LedgerItem(text: String, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(text) }, onClick = onClick)
}

/** A menu entry with a check mark on the selected one. */
@Composable
private fun LedgerMenuItem(text: String, testTag: String, selected: Boolean, onClick: () -> Unit) {
    // The spacer keeps unchecked entries aligned with the checked one.
    DropdownMenuItem(
        text = { Text(text) },
        onClick = onClick,
        modifier = Modifier.testTag(testTag),
        leadingIcon = {
            if (selected) LineIconView(LineIcon.CHECK, MaterialTheme.colorScheme.onSurface, Modifier.size(14.dp))
            else Spacer(Modifier.size(14.dp))
        },
    )
}

/** A dialog action: the filled button when [prominent], otherwise a text action. */
@Composable
private fun DialogActionButton(text: String, modifier: Modifier, prominent: Boolean, onClick: () -> Unit) {
    // The prominent button fills the width, while the text action keeps its own size.
    if (prominent) InkButton(onClick = onClick, modifier = modifier.fillMaxWidth()) { Text(text) }
    else TextAction(text, onClick, modifier)
}

@Composable
private fun ShareImageLabel() = Text(stringResource(Res.string.share_image_label))

@Composable
private fun ShareLabel() = Text(stringResource(Res.string.share_text_label))

@Composable
private fun SaveLabel() = Text(stringResource(Res.string.save))
