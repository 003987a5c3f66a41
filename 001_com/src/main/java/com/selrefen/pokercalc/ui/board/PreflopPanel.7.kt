package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.FlopConnect
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.FlopSuits
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.flop_connect_dry
import com.selrefen.pokercalc.resources.flop_connect_draw
import com.selrefen.pokercalc.resources.flop_connect_straight
import com.selrefen.pokercalc.resources.texture_monotone
import com.selrefen.pokercalc.resources.texture_rainbow
import com.selrefen.pokercalc.resources.texture_two_tone
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

// Chip rows of the flop subset dialog for suits, high cards and connectivity, with their labels.
// They use these members declared elsewhere in this file:
//   private fun <T> Set<T>.toggled(item: T): Set<T>
//   private fun RowScope.suitLabel(label: StringResource)
@Composable
private fun suitChips(subset: FlopSubset, onSubset: (FlopSubset) -> Unit) {
    // List order sets chip order. Tags come from the enum name, so renaming a constant changes its
    // tag.
    listOf(
        FlopSuits.RAINBOW to Res.string.texture_rainbow,
        FlopSuits.TWO_TONE to Res.string.texture_two_tone,
        FlopSuits.MONOTONE to Res.string.texture_monotone,
    ).forEach { (s, label) ->
        InkChip(subset.suits.contains(s), { onSubset(subset.copy(suits = subset.suits.toggled(s))) },
            Modifier.testTag("flop-${s.name}"), 28.dp) { suitLabel(label) }
    }
}

/** High-card chips, from ace (12) down to deuce (0). */
@Composable
private fun highChips(subset: FlopSubset, onSubset: (FlopSubset) -> Unit) {
    // Counting down puts the ace first.
    for (rank in 12 downTo 0) {
        // Each tap passes a copy with only `high` changed, adding the rank if absent and removing
        // it if present; the tag uses the rank letter, so rank 8 gives "flop-high-T".
        InkChip(subset.high.contains(rank), { onSubset(subset.copy(high = subset.high.toggled(rank))) },
            Modifier.testTag("flop-high-${"23456789TJQKA"[rank]}"), 28.dp) { rankChip(rank) }
    }
}

@Composable
private fun RowScope.rankChip(rank: Int) {
    // Index 0 maps to '2' and 12 to 'A'; a rank outside 0..12 throws.
    Text("23456789TJQKA"[rank].toString(), style = FloplineType.monoMd)
}

/** Connectivity chips: straight, draw and dry. */
@Composable
private fun connectChips(subset: FlopSubset, onSubset: (FlopSubset) -> Unit) {
    // Tags come from the enum name, as with the suit chips.
    listOf(
        FlopConnect.STRAIGHT to Res.string.flop_connect_straight,
        FlopConnect.DRAW to Res.string.flop_connect_draw,
        FlopConnect.DRY to Res.string.flop_connect_dry,
    ).forEach { (c, label) ->
        InkChip(subset.connect.contains(c), { onSubset(subset.copy(connect = subset.connect.toggled(c))) },
            Modifier.testTag("flop-${c.name}"), 28.dp) { connectLabel(label) }
    }
}

@Composable
private fun RowScope.connectLabel(label: StringResource) {
    Text(stringResource(label), style = FloplineType.labelMd)
}
