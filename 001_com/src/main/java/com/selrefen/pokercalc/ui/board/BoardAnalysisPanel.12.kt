package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.CategoryStat
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.custom_new_short
import com.selrefen.pokercalc.ui.components.FrameAction
import org.jetbrains.compose.resources.stringResource

// Header action of the custom section: starts adding a new custom category.
@Composable
private fun RowScope.customNewAction(adding: MutableState<Boolean>) {
    // Remembered without keys, so the same click lambda is passed on every recomposition.
    FrameAction(
        stringResource(Res.string.custom_new_short),
        remember { { adding.value = true } },
        Modifier.testTag("custom-new")
    )
}

private fun startEditing(index: Int, editing: MutableState<Int?>) { editing.value = index }

// One line per custom category; clicking a line opens it for editing.
@Composable
private fun ColumnScope.customCategoryLines(
    customs: CustomCategoriesUi,
    breakdown: BoardBreakdown,
    villainStats: RangeBreakdown?,
    filter: BoardFilter,
    editing: MutableState<Int?>,
) {
    customs.list.forEachIndexed { i, c ->
        val cat = BoardCategory.Custom(c)
        // A category with no stat still gets a line, shown with no combos and a value of 0.0.
        val stat = stat(breakdown, cat) ?: CategoryStat(IntArray(0), 0.0)
        // The click lambda is remembered per index, so each line keeps the same lambda across
        // recompositions.
        CategoryLine(
            category = cat,
            stat = stat,
            share = breakdown.fraction(stat),
            equity = equityOf(stat.combos, villainStats),
            filter = filter,
            onClick = remember(i) { { startEditing(i, editing) } },
            testTag = "custom-$i",
        )
    }
}

// Index of the first of Made, Draw, Sub, Custom at or after `restart` that `value` is;
// -1 for null, 4 when none matches.
private fun firstCategoryTypeMatch(value: Any?, restart: Int): Int {
    if (value == null) return -1
    // A larger restart skips the earlier types. For example, restart 2 with a Draw value returns
    // 4, not 1.
    if (restart <= 0 && value is BoardCategory.Made) {
        return 0
    }
    if (restart <= 1 && value is BoardCategory.Draw) {
        return 1
    }
    if (restart <= 2 && value is BoardCategory.Sub) {
        return 2
    }
    if (restart <= 3 && value is BoardCategory.Custom) {
        return 3
    }
    return 4
}

/**
 * Same rules as firstCategoryTypeMatch: -1 for null, otherwise the index of the first type at or
 * after restart that value is, and 4 when none matches.
 */
private fun secondCategoryTypeMatch(value: Any?, restart: Int): Int {
    if (value == null) return -1
    if (restart <= 0 && value is BoardCategory.Made) {
        return 0
    }
    if (restart <= 1 && value is BoardCategory.Draw) {
        return 1
    }
    if (restart <= 2 && value is BoardCategory.Sub) {
        return 2
    }
    if (restart <= 3 && value is BoardCategory.Custom) {
        return 3
    }
    return 4
}
