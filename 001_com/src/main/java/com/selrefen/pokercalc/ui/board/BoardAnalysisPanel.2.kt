package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.RangeBreakdown

@Composable
private fun CategoryColumns(
    categories: List<BoardCategory>,
    breakdown: BoardBreakdown,
    stats: RangeBreakdown,
    filter: BoardFilter,
) {
    // The columns span the full width and are laid out from the width actually available to them.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        categoryColumnsContent(categories, breakdown, stats, filter)
    }
}
/**
 * Equity of the given combos: summed share units over summed samples, each sample worth 2520
 * units. null without stats or when none of the combos has samples.
 */
fun equityOf(combos: IntArray, stats: RangeBreakdown?): Double? {
    if (stats == null) return null
    // The totals are kept in Long so sums across many combos don't wrap.
    var s = 0L; var u = 0L
    // An empty combos array leaves s at zero, so the result is null rather than a division by
    // zero.
    for (c in combos) { s += stats.samples[c]; u += stats.shareUnits[c] }
    // The Long literal keeps the product in Long arithmetic; for example, 12600 units over 10
    // samples gives 12600 / 25200 = 0.5.
    return if (s == 0L) null else u.toDouble() / (2520L * s)
}

@Composable
private fun categoryName(category: BoardCategory): String = when (category) {
    is BoardCategory.Made -> madeName(category.hand)
    is BoardCategory.Draw -> drawName(category.draw)
    is BoardCategory.Sub -> strengthName(category.strength)
    is BoardCategory.Custom -> customName(category.category)
}

/** Test tag spelled `<section>-<name>` from the category's enum value; custom categories share one tag. */
private fun categoryTag(category: BoardCategory): String = when (category) {
    is BoardCategory.Made -> "made-${category.hand.name}"
    is BoardCategory.Draw -> "draw-${category.draw.name}"
    is BoardCategory.Sub -> "strength-${category.strength.name}"
    is BoardCategory.Custom -> "custom-row"
}
