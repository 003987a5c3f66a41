package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.CategoryStat
import com.selrefen.pokercalc.engine.DrawType
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.RangeBreakdown

// Row of the draw list; a click toggles the draw in the selection.
class DrawItem(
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
        // Every element of items must be a Map.Entry of DrawType to CategoryStat; anything else
        // throws ClassCastException here.
        val entry = items[index] as Map.Entry<*, *>
        val draw = entry.key as DrawType
        val stat = entry.value as CategoryStat
        // The "draw-" prefix keeps this string distinct from the "made-" string built for
        // made-hand rows.
        CategoryRow(
            drawName(draw),
            stat,
            boardBreakdown.fraction(stat),
            handRange,
            rangeBreakdown,
            selectedState.value.contains(draw),
            "draw-" + draw.name,
            remember(selectedState, draw) {
                {
                    // A new set is assigned instead of mutating the old one, so the MutableState
                    // sees the change. Clicking twice restores the original selection.
                    selectedState.value =
                        if (selectedState.value.contains(draw)) selectedState.value - draw else selectedState.value + draw
                }
            },
        )
    }
}
