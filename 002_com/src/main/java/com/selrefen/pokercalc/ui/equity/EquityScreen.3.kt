/*
 * Builds the equity screen's input column from one EquityUiState and sends every user action back
 * to EquityViewModel. A lazy list holds a spacer, the board row, optional notes and next-card
 * preview, one row per player, the add-player row and, in store mode with tools, the distribution
 * row; the guide card and status line sit below it. Two effects share the list state: one scrolls
 * to the current guide step's item, the other jumps to the distribution when it opens. Whenever
 * state.picker holds a slot, a card picker sheet is shown over the column.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.pick_board_card
import com.selrefen.pokercalc.resources.pick_dead_card
import com.selrefen.pokercalc.resources.pick_player_card
import com.selrefen.pokercalc.ui.components.CardPickerSheet
import com.selrefen.pokercalc.ui.components.LocalWindowWidth
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

private val Space = FloplineTokens.Space

// --- Inputs: board, players and tools in a scrolling list, then the status line ---

@Composable
private fun EquityInputs(
    state: EquityUiState,
    vm: EquityViewModel,
    contentPadding: PaddingValues,
    withTools: Boolean,
) {
    val playerCount = state.players.size
    // Player rows switch to compact form once the count reaches the threshold compactFrom gives
    // for the current window width.
    val compactRows = playerCount >= compactFrom(LocalWindowWidth.current)
    // Recomputed only when the result or the player list changes; the same list feeds the
    // next-card preview, the distribution row and the showDistribution check.
    val distributions = remember(state.result, state.players) { state.distributions() }
    val listState = rememberLazyListState()

    // Tour: scroll the current step's target item into view.
    val guideTarget = guideTarget(state.guideStep)
    // Reruns on every step change; when guideTargetItem gives null the list stays where it is.
    LaunchedEffect(state.guideStep) {
        guideTargetItem(state)?.let { listState.animateScrollToItem(it) }
    }

    // Store: opening the distribution scrolls it into view. Three fixed items come first,
    // then the optional notes and next-card items, then one item per player.
    val showDistribution =
        withTools && state.storeMode && state.distributionOpen && distributions.isNotEmpty()
    // Also keyed on nextCards, so the list jumps again if those change while the distribution is
    // open; scrollToItem jumps without animation.
    LaunchedEffect(showDistribution, state.nextCards) {
        if (showDistribution) {
            // Example with no notes, a next card and 3 players: distributionItem 1, nextItem 3,
            // firstHole 4, target 7, which matches spacer 0, board 1, next 2, players 3–5,
            // add-player 6, distribution 7.
            val distributionItem = 1 + if (state.notes.isBlank()) 0 else 1
            val nextItem = distributionItem + 1 + if (state.nextCardAvailable) 1 else 0
            val firstHole = nextItem + 1
            listState.scrollToItem(firstHole + state.players.size)
        }
    }

    // StatusLine's callback sets this flag and dismissing the dialog clears it.
    var methodHelp by remember { mutableStateOf(false) }
    if (methodHelp) MethodHelpDialog { methodHelp = false }

    val inkColor = PokerTheme.colors.ink
    Column(
        Modifier
            .fillMaxSize()
            .padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding()),
    ) {
        // The lead player's row carries the decision picker.
        val leadIndex = leadPlayer(state)
        LazyColumn(
            Modifier.weight(1f),
            state = listState,
            contentPadding =
                PaddingValues(
                    start = Space.gutterPhone,
                    top = Space.sm,
                    end = Space.gutterPhone,
                    bottom = Space.lg,
                ),
        ) {
            // String keys for fixed items and player ids below keep each row's state attached to
            // the right item when players are added or removed.
            item("status-spacer") { Spacer(Modifier.height(Space.xs)) }
            item("board") {
                // Tapping board card i opens the picker for that board slot; the board row is the
                // guide anchor on the FLOP step.
                ToolBoardRow(
                    cards = state.board,
                    knownDead = state.knownDead,
                    active = activeBoardSlot(state),
                    modifier = if (guideTarget == GuideTarget.FLOP) Modifier.guideAnchor() else Modifier,
                ) { i ->
                    vm.openPicker(Slot.Board(i))
                }
            }
            if (state.notes.isNotBlank()) {
                item("board-notes") {
                    Text(
                        state.notes,
                        color = inkColor,
                    )
                }
            }
            if (state.nextCardAvailable) {
                item("next") {
                    NextPreview(state, withTools, distributions)
                }
            }
            // Index 0 is always the hero; every later index is an opponent.
            itemsIndexed(state.players, key = { _, p -> p.id }) { index, player ->
                val isHero = index == 0
                val stack = state.stackOf(player.id)
                val pot = state.potOf(player.id)
                val target = if (isHero) GuideTarget.HERO else GuideTarget.OPPONENT
                // The OPPONENT target anchors every opponent row, and on the FLOP step the first
                // opponent is anchored alongside the board.
                val anchor =
                    when (guideTarget) {
                        target -> Modifier.guideAnchor()
                        GuideTarget.FLOP -> if (index == 1) Modifier.guideAnchor() else Modifier
                        else -> Modifier
                    }
                // Only rows from index 2 up get a remove action, so the first two players always
                // stay.
                PlayerRow(
                    player = player,
                    compact = compactRows,
                    modifier = anchor,
                    decision =
                        if (withTools && index == leadIndex) {
                            player.decision
                        } else {
                            null
                        },
                    action =
                        if (withTools && !state.freeRoam) {
                            // In free roam the action control is hidden for every row, even with
                            // tools.
                            player.action
                        } else {
                            null
                        },
                    // Stack and pot show only with the tools.
                    stack = if (withTools) stack else null,
                    pot = if (withTools) pot else null,
                    name = playerLabel(state, index),
                    isHero = isHero,
                    onRemove = if (index > 1) ({ vm.removePlayer(player.id) }) else null,
                    onDecision = { p -> vm.setDecision(p, player.id) },
                    onAction = { p -> vm.setAction(player.id, p) },
                ) { i ->
                    // Marks the lead player's first pick while both hole cards are empty.
                    vm.openPicker(
                        Slot.Hole(
                            player.id,
                            i,
                            first = index == leadIndex && player.hole.all { c -> c == null },
                        ),
                    )
                }
            }
            // AddPlayerRow receives isFull and calls addPlayer on tap.
            item("add-player") {
                AddPlayerRow(state.isFull) { vm.addPlayer() }
            }
            if (withTools && state.storeMode) {
                item("distribution") {
                    DistributionRow(state, distributions)
                }
            }
        }

        // Tour overlay below the list.
        state.guideStep?.let { step -> GuideCard(step, vm) }
        // Tapping the status line opens the method help dialog through the methodHelp flag.
        StatusLine(state) { methodHelp = true }
    }

    // The sheet title depends on the slot kind; a hole slot names its player by finding that
    // player's index in the list.
    state.picker?.let { slot ->
        val cardTitle =
            when (slot) {
                is Slot.Board -> stringResource(Res.string.pick_board_card)
                is Slot.Hole ->
                    stringResource(
                        Res.string.pick_player_card,
                        playerLabel(state, state.players.indexOfFirst { p -> p.id == slot.player }),
                    )
                is Slot.Dead -> stringResource(Res.string.pick_dead_card)
            }
        // The sheet receives all used cards and the card now in this slot; clearing acts on the
        // slot captured here, while picking and closing go through the view model's current
        // picker.
        CardPickerSheet(
            title = cardTitle,
            used = state.usedCards,
            current = state.cardAt(slot),
            onPick = { c -> vm.pick(c) },
            onClear = { vm.clearSlot(slot) },
            onClose = { vm.closePicker() },
        )
    }
}
