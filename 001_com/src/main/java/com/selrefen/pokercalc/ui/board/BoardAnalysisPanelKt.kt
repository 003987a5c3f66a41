package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.DrawType
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.draws_title
import com.selrefen.pokercalc.resources.keep_selected
import com.selrefen.pokercalc.resources.made_hands_title
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.range.combosText
import org.jetbrains.compose.resources.stringResource

// Items of the board analysis list: header, optional grid, colour picker, group bar,
// optional custom categories, made hands and, when there are any, draws.
private fun LazyListScope.boardAnalysisItems(
    breakdown: BoardBreakdown,
    range: HandRange,
    stats: RangeBreakdown,
    filter: BoardFilter,
    subrangeNames: List<String>,
    weights: LinkedHashMap<String, Double>,
    overlap: Pair<Double, Double>,
    top: @Composable () -> Unit,
    grid: (@Composable () -> Unit)?,
    customsUi: CustomCategoriesUi?,
) {
    item { top() }
    // Each optional item is added only when present, so an item's position in the list depends on
    // which optional parts were passed.
    if (grid != null) item { grid() }
    item { ColourPicker(filter, subrangeNames) }
    item {
        // Group shares are drawn against breakdown.totalWeight rather than a total of the weights
        // map.
        GroupBar(
            weights,
            breakdown.totalWeight,
            stats,
            subrangeNames,
            filter,
            overlap,
        )
    }
    if (customsUi != null) {
        item {
            CustomSection(
                customs = customsUi,
                breakdown = breakdown,
                range = range,
                stats = stats,
                filter = filter,
            )
        }
    }
    item {
        LedgerSection(stringResource(Res.string.made_hands_title)) {
            // Columns follow the iteration order of the breakdown's keys, and the explicit type
            // arguments make the list a List<BoardCategory> that also covers draw entries.
            CategoryColumns(
                breakdown.made.keys.map<MadeHand, BoardCategory> { BoardCategory.Made(it) },
                breakdown,
                stats,
                filter,
            )
        }
    }
    // Draws get a section only when the breakdown has at least one, unlike made hands, which
    // always get a section even if empty.
    if (breakdown.draws.isNotEmpty()) {
        item {
            LedgerSection(stringResource(Res.string.draws_title)) {
                CategoryColumns(
                    breakdown.draws.keys.map<DrawType, BoardCategory> { BoardCategory.Draw(it) },
                    breakdown,
                    stats,
                    filter,
                )
            }
        }
    }
}

@Composable
private fun RowScope.keepSelectedLabel(keptWeight: Double) =
    Text(stringResource(Res.string.keep_selected, combosText(keptWeight)))

/**
 * Arguments are passed positionally, so their order must match BoardAnalysisPanel's parameters.
 */
@Composable
private fun rerunBoardAnalysisPanel(
    breakdown: BoardBreakdown,
    range: HandRange,
    stats: RangeBreakdown,
    filter: BoardFilter,
    subrangeNames: List<String>,
    onKeep: () -> Unit,
    modifier: Modifier,
    contentPadding: PaddingValues,
    top: @Composable (() -> Unit),
    grid: (@Composable (() -> Unit))?,
) = BoardAnalysisPanel(breakdown, range, stats, filter, subrangeNames, onKeep, modifier,
    contentPadding, top, grid)
