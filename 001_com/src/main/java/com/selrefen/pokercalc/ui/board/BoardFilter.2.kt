package com.selrefen.pokercalc.ui.board

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.CategoryStat
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.engine.Strength
import com.selrefen.pokercalc.ui.theme.PokerTheme

const val FILTER_COLOURS = 4
val FILTER_WEIGHTS = listOf(100, 75, 50, 25, 10)

fun BoardBreakdown.stat(category: BoardCategory): CategoryStat? = when (category) {
    is BoardCategory.Made -> made[category.hand]
    is BoardCategory.Draw -> draws[category.draw]
    is BoardCategory.Sub -> strengths[category.strength]
    is BoardCategory.Custom -> custom[category.category]
}

/** Strengths that are actually present for [made], in the order to display. */
fun BoardBreakdown.strengthsOf(made: MadeHand): List<Strength> =
    Strength.entries.filter { it.of == made && strengths.containsKey(it) }

/** Categories present in this breakdown, in display order: custom categories first, then
 *  each made hand followed by its strengths, then draws. */
fun BoardBreakdown.categories(): List<BoardCategory> {
    val customs = custom.keys.map { BoardCategory.Custom(it) }
    // A Sub is emitted only right after its own made hand, so a strength whose made hand is absent
    // from the breakdown never appears.
    val mades = made.keys.flatMap { made ->
        listOf(BoardCategory.Made(made)) + strengthsOf(made).map { BoardCategory.Sub(it) }
    }
    val draws = draws.keys.map { BoardCategory.Draw(it) }
    return customs + mades + draws
}

/** The filter at [index]: the accent for the first, a sub-range colour after that. */
@Composable
fun filterColor(index: Int): Color {
    val colors = PokerTheme.colors
    // Index 0 is the accent and index n reads subranges[n - 1], so index 3 uses subranges[2]. The
    // palette must hold at least index sub-range colours, or this throws.
    return if (index == 0) colors.accent else colors.subranges[index - 1]
}
