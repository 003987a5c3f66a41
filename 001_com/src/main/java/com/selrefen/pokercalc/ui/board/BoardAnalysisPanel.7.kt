/*
 * Lays out the board analysis screen from four view-model state flows: range, breakdown, board
 * stats and board filter. The layout depends on vm.isWide. When wide, a fixed-width column holds
 * the caller's top content and the board grid, and a sidebar sits beside it. Otherwise everything
 * stacks in one lazy column. Filter changes go back to the view model through
 * vm::toggleBoardFilter or the customs callbacks. CustomSection keeps its own add and edit dialog
 * state, so opening a dialog never touches the view model until a callback fires.
 */
package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.custom_title
import com.selrefen.pokercalc.ui.components.LedgerSection
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun BoardAnalysisPanel(vm: ApplicationViewModel, top: @Composable () -> Unit) {
    // Each collectAsState subscription recomposes this panel whenever its flow emits a new value.
    val range by vm.range.collectAsState()
    val breakdown by vm.breakdown.collectAsState()
    val bStats by vm.boardStats.collectAsState()
    val bFilter by vm.boardFilter.collectAsState()
    val isWide = vm.isWide
    if (isWide) {
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier.width(BoardGridMaxWidth).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(BoardCards.PageV + 4.dp)
            ) {
                // The caller-supplied top content always renders above the grid, in both layouts.
                top(); LazyBoardGrid(range, breakdown, bFilter, vm::toggleBoardFilter, stats = bStats)
            }
            // weight(1f) gives the sidebar whatever width remains after the fixed
            // BoardGridMaxWidth column.
            BoardSidebar(range, breakdown, bStats, vm::toggleBoardFilter, bFilter, vm.customs, Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        // Counts the stacked blocks: top, grid, one per stat section, and one more only when
        // custom categories exist. For example, three stats with customs gives 2 + 3 + 1 = 6. That
        // count goes to compactStrengthBar.
        val blockCount = 2 + bStats.size + (if (vm.customs.list.isEmpty()) 0 else 1)
        val grid: @Composable () -> Unit = {
            LazyBoardGrid(range, breakdown, bFilter, vm::toggleBoardFilter, Modifier.fillMaxWidth(),
                stats = bStats, compact = compactStrengthBar(blockCount))
        }
        LazyColumn(
            Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = BoardCards.PageV),
            verticalArrangement = Arrangement.spacedBy(BoardCards.PageV + 4.dp)
        ) {
            item { top() }
            item { grid() }
            // Each stat section is its own lazy item, so sections off screen are not composed.
            bStats.forEach { s -> item { BoardStatSection(s, range, breakdown, bFilter, vm::toggleBoardFilter) } }
            // The custom card is added only for a non-empty list, which matches the conditional +1
            // in blockCount.
            if (vm.customs.list.isNotEmpty()) item {
                BoardCard { CustomSection(vm.customs, breakdown, range, bStats, bFilter) }
            }
        }
    }
}

@Composable
private fun CustomSection(customs: CustomCategoriesUi, breakdown: BoardBreakdown, range: HandRange, stats: RangeBreakdown, filter: BoardFilter) {
    // Holds the index into customs.list of the category being edited; null means no edit dialog is
    // shown.
    var editing by remember { mutableStateOf<Int?>(null) }
    var adding by remember { mutableStateOf(false) }
    val count: @Composable (CustomCategory) -> String = { cat -> countCustom(cat, breakdown, range) }
    // The remembered lambdas keep the same callback instances across recompositions. Dismissing
    // the dialog sets adding back to false.
    if (adding) CustomCategoryDialog(null, count, remember(customs) { { newCat: CustomCategory -> customs.onAdd(newCat) } }, null, remember { { adding = false } })
    // If the stored index no longer exists, for example after a delete shrank the list, getOrNull
    // yields null and no dialog is shown.
    editing?.let { i -> customs.list.getOrNull(i)?.let { orig ->
        CustomCategoryDialog(
            orig, count,
            remember(customs, i) { { edited: CustomCategory -> customs.onEdit(i, edited) } },
            remember(customs, i) { { customs.onDelete(i) } },
            remember { { editing = null } },
        )
    } }
    LedgerSection(title = stringResource(Res.string.custom_title), empty = customs.list.isEmpty(),
        headerRight = {
            AddPill(onClick = { adding = true })
        }) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            customs.list.forEachIndexed { i, cat ->
                Pill(text = cat.label, selected = filter == BoardFilter.Custom(cat.name), accent = AccentAction,
                    onClick = if (filter == BoardFilter.Custom(cat.name)) ({ customs.onFilter(BoardFilter.None()) }) else ({ customs.onFilter(BoardFilter.Custom(cat.name)) }),
                    monospace = cat.isHand)
                Spacer(Modifier.width(2.dp))
                // Stores this category's index, which makes the editing block above open the edit
                // dialog for it.
                Icon(Icons.Outlined.Edit, "Edit", tint = Ink2, modifier = Modifier.size(14.dp).clickable { editing = i })
            }
        }
        // Below the scrolling pills, every category gets its own CategoryLine, built from the same
        // breakdown, stats and filter.
        customs.list.forEach { cat -> CategoryLine(breakdown = breakdown, stats = stats, cat = cat, filter = filter, onFilter = customs.onFilter) }
    }
}
