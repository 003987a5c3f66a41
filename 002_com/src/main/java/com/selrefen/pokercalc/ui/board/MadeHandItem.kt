package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.CategoryStat
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.engine.RangeBreakdown

// Row of the made-hand list; a click toggles the hand in the selection.
class MadeHandItem(
    val items: List<*>,
    val boardBreakdown: BoardBreakdown,
    val handRange: HandRange,
    val rangeBreakdown: RangeBreakdown,
    val selectedState: MutableState<Set<Any?>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every element of items must be a Map.Entry of MadeHand to CategoryStat; anything else
        // throws ClassCastException here.
        val entry = items[index] as Map.Entry<*, *>
        val madeHand = entry.key as MadeHand
        val stat = entry.value as CategoryStat
        // The "made-" prefix keeps this string distinct from the "draw-" string built for draw
        // rows.
        CategoryRow(
            madeName(madeHand),
            stat,
            boardBreakdown.fraction(stat),
            handRange,
            rangeBreakdown,
            selectedState.value.contains(madeHand),
            "made-" + madeHand.name,
            remember(selectedState, madeHand) {
                {
                    // A new set is assigned instead of mutating the old one, so the MutableState
                    // sees the change. Clicking twice restores the original selection.
                    selectedState.value =
                        if (selectedState.value.contains(madeHand)) selectedState.value - madeHand else selectedState.value + madeHand
                }
            },
        )
    }
}
