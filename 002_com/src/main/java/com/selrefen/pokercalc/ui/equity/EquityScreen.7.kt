/*
 * Draws the dead-cards row of the equity screen from a read-only EquityUiState and sends every
 * change through EquityViewModel. Each set dead card and the trailing empty slot open the picker
 * via vm.openPicker with a Slot.Dead index, and whichever slot equals state.picker is drawn open.
 * The clear action calls vm.clearDead.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.clear
import com.selrefen.pokercalc.resources.dead_cards
import com.selrefen.pokercalc.ui.components.CardSlot
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.SectionLabel
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import org.jetbrains.compose.resources.stringResource

/**
 * Local alias for the spacing tokens; md separates the label from the strip and xs spaces the
 * slots.
 */
private val Space_2 = FloplineTokens.Space

/**
 * Row of dead cards: a label, a horizontally scrolling strip of dead card slots
 * with an append slot, and a clear action while any dead cards are set.
 */
@Composable
internal fun DeadCardsRow(state: EquityUiState, vm: EquityViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel(stringResource(Res.string.dead_cards))
        Spacer(Modifier.width(Space_2.md))
        // Only the card strip takes the remaining width and scrolls horizontally.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(Space_2.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The index i is the card's position in state.dead, so Slot.Dead(i) matching
            // state.picker marks exactly that card as being edited.
            state.dead.forEachIndexed { i, c ->
                val slot = Slot.Dead(i)
                CardSlot(
                    suit = c,
                    size = 30.dp,
                    isOpen = state.picker == slot,
                    testTag = "dead-$i",
                    onClick = { vm.openPicker(slot) },
                )
            }
            // Append slot — shown only while there are fewer than 12 dead cards.
            if (state.dead.size < 12) {
                // The append index is one past the last card: with 3 dead cards the filled slots
                // are Dead(0) to Dead(2) and this one is Dead(3), so it never equals an existing
                // card's slot.
                val append = Slot.Dead(state.dead.size)
                // The 48dp box gives the 30dp slot a larger tap area, and its click opens the same
                // append slot as the inner CardSlot.
                Box(
                    modifier = Modifier.size(48.dp).clickable { vm.openPicker(append) },
                    contentAlignment = Alignment.Center,
                ) {
                    CardSlot(
                        suit = null,
                        size = 30.dp,
                        isOpen = state.picker == append,
                        testTag = "dead-add",
                        onClick = { vm.openPicker(append) },
                    )
                }
            }
        }
        // Clearing is offered only when at least one dead card is set.
        if (state.dead.isNotEmpty()) {
            FrameAction(stringResource(Res.string.clear), vm::clearDead, Modifier.testTag("dead-clear"))
        }
    }
}
