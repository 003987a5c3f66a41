package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.equity_short
import com.selrefen.pokercalc.resources.filter_rest
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.range.combosText
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerColors
import org.jetbrains.compose.resources.stringResource

private val space = FloplineTokens.Space

// GroupBar content: one row per filter group with its share, combo count,
// equity and weight menu, plus a row for the part of the range left over.
@Composable
private fun FlowRowScope.GroupBarContent(
    weights: Map<Int, Pair<Double, List<Int>>>,
    total: Double,
    stats: RangeBreakdown?,
    subrangeNames: List<String>,
    filter: BoardFilter,
    colors: PokerColors,
) {
    weights.forEach { (colour, w) ->
        val combos = w.second.toIntArray()
        val eq = equityOf(combos, stats)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).background(filterColor(colour)))
            Spacer(Modifier.width(space.xs))
            val name = filterName(colour, subrangeNames)
            // Share of the whole range, rounded to whole percent. For example, 30 of 120 shows as
            // 25%.
            val weight = formatPercent(w.first / total, 0)
            // The count label uses the summed weight, not the number of listed combos.
            val comboLabel = combosText(w.first)
            // When no equity is available for the group, the equity part of the label is left out
            // entirely.
            val eqLabel = eq?.let { " · " + stringResource(Res.string.equity_short, formatPercent(it, 0)) }.orEmpty()
            Text(text = "$name $weight · $comboLabel$eqLabel", style = FloplineType.monoSm)
            Spacer(Modifier.width(space.xxs))
            WeightMenu(filter = filter, colour = colour)
        }
    }
    // Leftover share is the total minus every group's weight. The 1e-9 margin keeps floating-point
    // residue from showing a rest row when the groups cover the whole range. For example, total
    // 120 with groups 60 and 48 leaves 12, shown as 10%.
    val rest = total - weights.values.sumOf { it.first }
    if (rest > 1e-9) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.heightIn(min = 28.dp)) {
            Box(Modifier.size(8.dp).background(colors.hairline))
            Spacer(Modifier.width(space.xs))
            val restText = formatPercent(rest / total, 0)
            Text(
                text = "${stringResource(Res.string.filter_rest)} $restText",
                style = FloplineType.monoSm,
                color = colors.muted,
            )
        }
    }
}
