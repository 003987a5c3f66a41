package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.withCustom
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.filter_overlap
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.range.combosText
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerColors
import org.jetbrains.compose.resources.stringResource

private val space = FloplineTokens.Space

/** Overlap row of the group bar: one chip per involved subrange; tapping a chip raises it to the top. */
@Composable
private fun FlowRowScope.groupBarFlowContent(
    count: Int,
    colors: PokerColors,
    involved: List<Int>,
    filter: BoardFilter,
    subrangeNames: List<String>,
) {
    Text(
        stringResource(Res.string.filter_overlap, count),
        style = FloplineType.bodySm,
        color = colors.muted,
    )
    // The first entry of involved is the subrange on top, so only its chip shows as active. An
    // empty list shows just the overlap label, and first() is never called.
    involved.forEach { c ->
        InkChip(
            active = c == involved.first(),
            onClick = remember(filter, c) { { filter.raise(c) } },
            modifier = Modifier.testTag("board-top-$c"),
            height = 28.dp,
        ) {
            Box(Modifier.size(8.dp).background(filterColor(c)))
            Spacer(Modifier.width(space.xs))
            Text(filterName(c, subrangeNames), style = FloplineType.labelMd)
        }
    }
}

/** Items of the weight dropdown; picking one closes the menu and sets the subrange's weight. */
@Composable
private fun ColumnScope.weightMenuItems(
    colour: Int,
    filter: BoardFilter,
    open: MutableState<Boolean>,
    weight: Int,
    colors: PokerColors,
) {
    // FILTER_WEIGHTS holds whole percentages; each is divided by 100.0 for formatPercent, so 50 is
    // passed as 0.5 and shown with no decimals.
    FILTER_WEIGHTS.forEach { w ->
        DropdownMenuItem(
            text = { Text(formatPercent(w / 100.0, 0), style = FloplineType.monoMd) },
            modifier = Modifier.testTag("board-weight-$colour-$w"),
            onClick = remember(filter, colour, w) {
                {
                    // The menu closes on every pick, even when w already equals the current
                    // weight.
                    open.value = false
                    filter.weights[colour] = w
                }
            },
            leadingIcon = {
                if (w == weight) {
                    LineIconView(
                        LineIcon.CHECK,
                        colors.ink,
                        Modifier.size(14.dp),
                    )
                } else {
                    // A blank box the size of the check keeps the labels of unchecked items
                    // aligned with the checked one.
                    Spacer(Modifier.size(14.dp))
                }
            },
        )
    }
}

/** Combo count and board share of one custom category, or null when it has no stat. */
@Composable
private fun customSectionLabel(
    breakdown: BoardBreakdown,
    range: HandRange,
    c: CustomCategory,
): String? {
    // Only this one category is passed to withCustom, so the lookup fails and null is returned
    // when it yields no stat.
    val stat = withCustom(breakdown, listOf(c), range).custom[c] ?: return null
    return "${stat.weight.combosText()} · ${formatPercent(breakdown.fraction(stat), 0)}"
}

private fun saveNewCategory(customs: CustomCategoriesUi, category: CustomCategory) {
    // Passes null where saveCategoryAt passes the category's position.
    customs.onSave(null, category)
}

private fun saveCategoryAt(customs: CustomCategoriesUi, i: Int, category: CustomCategory) {
    customs.onSave(i, category)
}
