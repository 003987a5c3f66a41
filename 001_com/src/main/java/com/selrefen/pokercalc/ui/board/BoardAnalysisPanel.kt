package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.clear
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

/**
 * The board analysis panel: a scrolling list with the optional top content, grid and board
 * info, followed by the Clear / Invert / Keep action row.
 */
@Composable
fun BoardAnalysisPanel(
    breakdown: BoardBreakdown,
    range: HandRange,
    stats: RangeBreakdown?,
    filter: BoardFilter,
    subrangeNames: List<String>,
    onKeep: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(
        horizontal = FloplineTokens.Space.gutterPhone,
        vertical = FloplineTokens.Space.sm,
    ),
    top: (@Composable () -> Unit)? = {},
    grid: (@Composable () -> Unit)? = null,
) {
    val highlighted = filter.comboColours(breakdown)
    // Per colour slot (0..3) that has selected combos: the summed kept weight and those combos.
    val kept = remember(highlighted, breakdown, range) {
        // Insertion order follows the colour loop, so entries stay in slot order 0..3 for
        // BoardGridInfo.
        val all = LinkedHashMap<Int, Pair<Double, List<Int>>>()
        for (colour in 0 until 4) {
            val combos = highlighted.filterValues { it == colour }.keys.toList()
            // Slots with no selected combos get no entry, so kept never holds empty lists or
            // zero-combo sums.
            if (combos.isNotEmpty()) {
                // keptWeight is divided by 100, so two combos kept at 100 and 50 give 1.5 for that
                // slot.
                all[colour] = combos.sumOf { filter.keptWeight(range, it, colour) / 100.0 } to combos
            }
        }
        all
    }
    val overlaps = filter.overlaps(breakdown)
    val custom = LocalCustomCategories.current
    // Total across all slots feeds the Keep label; slots at 1.5 and 0.5 give 2.0.
    val keptWeight = kept.values.sumOf { it.first }

    Column(modifier = modifier) {
        // The weight lets the list take the leftover height, so the action row stays pinned below
        // it.
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("board-list"),
            contentPadding = contentPadding,
        ) {
            // Both branches use the same "board-top" key, so the item keeps its identity when the
            // grid appears or goes. A null top renders nothing above the grid.
            if (grid != null) {
                item(key = "board-top", contentType = "board-top") {
                    top?.invoke()
                    grid()
                }
            } else {
                item(key = "board-top", contentType = "board-top") { top?.invoke() }
            }
            item(key = "board-info", contentType = "board-info") {
                BoardGridInfo(
                    breakdown = breakdown,
                    range = range,
                    stats = stats,
                    draft = filter.draft,
                    subrangeNames = subrangeNames,
                    customCategories = custom,
                    storing = filter.storing,
                    kept = kept,
                    overlaps = overlaps,
                )
            }
        }

        // The action row: Clear and Invert at the start, Keep at the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(PokerTheme.colors.panel)
                .padding(
                    horizontal = FloplineTokens.Space.gutterPhone,
                    vertical = FloplineTokens.Space.sm,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled when nothing is highlighted, the same rule as Keep.
            FrameAction(
                label = stringResource(Res.string.clear),
                onClick = filter::clear,
                modifier = Modifier.testTag("board-clear-selection"),
                enabled = highlighted.isNotEmpty(),
            )
            Spacer(Modifier.width(FloplineTokens.Space.xs))
            InkChip(
                selected = filter.inverted,
                onClick = filter::toggleInvert,
                modifier = Modifier.testTag("board-invert"),
                size = 28.dp,
                tooltip = {
                    Column(Modifier.testTag("board-invert-tooltip")) { InvertTooltipBody() }
                },
            )
            // The weighted spacer takes the free width and pushes Keep to the end.
            Spacer(Modifier.weight(1f))
            // Enabled once any combo on the board is selected.
            InkButton(
                onClick = onKeep,
                modifier = Modifier.testTag("board-keep"),
                enabled = highlighted.isNotEmpty(),
            ) {
                Text(boardKeepLabel(keptWeight))
            }
        }
    }
}
