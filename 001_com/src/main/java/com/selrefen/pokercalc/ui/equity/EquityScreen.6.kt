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

private val Space = FloplineTokens.Space

@Composable
private fun DeadCardsRow(state: EquityUiState, vm: EquityViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel(stringResource(Res.string.dead_cards))
        Spacer(Modifier.width(Space.md))
        // Weight takes the width left beside the label and clear action, and the cards scroll
        // sideways instead of pushing that action out.
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(Space.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            state.dead.forEachIndexed { i, card ->
                val slot = Slot.Dead(i)
                CardSlot(
                    card = card,
                    size = 30.dp,
                    selected = state.picker == slot,
                    testTag = "dead-$i",
                    onClick = { vm.openPicker(slot) },
                )
            }
            // Empty slot for adding another dead card, up to 12
            if (state.dead.size < 12) {
                // The append slot takes the index one past the last filled card, so with 3 dead
                // cards it is Dead(3) and is highlighted while that index is being picked.
                val appendSlot = Slot.Dead(state.dead.size)
                // The 48dp clickable box gives a larger tap area around the 30dp slot; both it and
                // the slot open the same picker.
                Box(
                    Modifier.size(48.dp).clickable { vm.openPicker(appendSlot) },
                    contentAlignment = Alignment.Center,
                ) {
                    CardSlot(card = null, size = 30.dp, selected = state.picker == appendSlot, testTag = "dead-add") {
                        vm.openPicker(appendSlot)
                    }
                }
            }
        }
        // The clear action shows only while at least one dead card is set.
        if (state.dead.isNotEmpty()) {
            FrameAction(stringResource(Res.string.clear), vm::clearDead, modifier = Modifier.testTag("dead-clear"))
        }
    }
}
