package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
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
    val distributions = remember(state.result, state.players) { state.distributions() }
    val listState = rememberLazyListState()
    val guide = guideTarget(state.guideStep)
    // Reruns on each guide step change. A step with no target item leaves the scroll position
    // alone.
    LaunchedEffect(state.guideStep) {
        guideTargetItem(state)?.let { listState.animateScrollToItem(it) }
    }
    val showDistribution = withTools && state.storeMode && state.distributionOpen && distributions.isNotEmpty()
    // Keyed on nextCards as well, so the position is recomputed when they change. Nothing scrolls
    // while the section is hidden.
    LaunchedEffect(showDistribution, state.nextCards) {
        if (showDistribution) {
            // Jump to the distribution section, which follows the optional notes and next-card rows.
            val notes = if (state.notes.isNotBlank()) 1 else 0
            val nextCard = if (state.nextCardShown) 1 else 0
            // The distribution section's index follows the item order of equityInputItems, so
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
        // The weight keeps the list to the remaining height, so the guide card and status line
        // stay visible below it.
        LazyColumn(
            Modifier.weight(1f),
            listState,
            PaddingValues(Space.gutterPhone, Space.sm, Space.gutterPhone, Space.lg),
        ) {
            equityInputItems(state, withTools, distributions, vm, guide, bench, compactRows, lead, ruleColor, inkColor)
        }
        state.guideStep?.let { GuideCard(it, vm) }
        StatusLine(state) { methodHelp = true }
    }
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
