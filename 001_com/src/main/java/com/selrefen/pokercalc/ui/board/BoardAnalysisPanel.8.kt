package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.ui.theme.FloplineTokens

private val SpaceTokens = FloplineTokens.Space

/**
 * Lays out the board categories in one or two columns, depending on the available
 * width. Made hands can be expanded into their sub-strengths.
 */
@Composable
private fun BoxWithConstraintsScope.CategoryColumnsContent(
    categories: List<BoardCategory>,
    breakdown: BoardBreakdown,
    stats: RangeBreakdown,
    filter: BoardFilter,
) {
    // Two columns from 560 dp up. Reading order goes top-down, then wraps into the next.
    val columnCount = if (maxWidth >= 560.dp) 2 else 1
    // Ceiling division so no category is left over: 7 categories over 2 columns gives (7 + 1) / 2
    // = 4, split as 4 and 3.
    val perColumn = (categories.size + columnCount - 1) / columnCount
    // Top-aligned so a shorter column isn't centred against the taller one.
    Row(
        horizontalArrangement = Arrangement.spacedBy(SpaceTokens.lg),
        verticalAlignment = Alignment.Top,
    ) {
        // chunked() rejects a size of zero, which an empty category list would give, so the size
        // is held at one or more.
        categories.chunked(perColumn.coerceAtLeast(1)).forEach { chunk ->
            Column(Modifier.weight(1f)) {
                chunk.forEach { category ->
                    val stat = stat(breakdown, category) ?: return@forEach
                    // Made hands expand in place into their sub-strengths; which ones are
                    // open is kept in the filter.
                    val subs = (category as? BoardCategory.Made)?.let { strengthsOf(breakdown,it.hand) }.orEmpty()
                    // A missing entry, or a category that isn't Made, counts as collapsed.
                    val expanded = (category as? BoardCategory.Made)?.let { filter.expanded[it.hand] } == true
                    // Keyed on expanded so the lambda flips the current state; a stale capture
                    // would keep writing the same value.
                    val toggleExpand = remember(category, filter, expanded) {
                        {
                            (category as BoardCategory.Made).let {
                                filter.expanded[it.hand] = !expanded
                            }
                        }
                    }
                    // Only offered as expandable when there are sub-strengths to show.
                    CategoryLine(
                        category = category,
                        stat = stat,
                        fraction = breakdown.fraction(stat),
                        equity = equityOf(stat.combos, stats),
                        filter = filter,
                        expandable = subs.isNotEmpty(),
                        expanded = expanded,
                        onToggleExpand = toggleExpand,
                    )
                    if (expanded) subs.forEach { strength ->
                        val sub = BoardCategory.Sub(strength)
                        // Sub-strengths without a stat are skipped singly; the rest still render.
                        val subStat = stat(breakdown, sub) ?: return@forEach
                        CategoryLine(
                            category = sub,
                            stat = subStat,
                            fraction = breakdown.fraction(subStat),
                            equity = equityOf(subStat.combos, stats),
                            filter = filter,
                            nested = true,
                        )
                    }
                }
            }
        }
        // When all categories fit into one chunk, a weighted spacer stands in for the
        // empty second column so the first one keeps half the width.
        if (columnCount == 2 && categories.size <= perColumn) {
            Spacer(Modifier.weight(1f))
        }
    }
}
