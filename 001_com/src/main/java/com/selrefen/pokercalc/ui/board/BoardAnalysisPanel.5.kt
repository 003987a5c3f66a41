package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.board_overlap
import com.selrefen.pokercalc.resources.filter_hint
import com.selrefen.pokercalc.resources.filter_invert_hint
import com.selrefen.pokercalc.resources.statistics_fact_combos_dominant
import com.selrefen.pokercalc.resources.statistics_fact_combos_pct
import com.selrefen.pokercalc.resources.statistics_fact_drawn_combos_pct
import com.selrefen.pokercalc.resources.statistics_fact_drawn_pct
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

// Group bar: splits the range by colour group and shows the overlap.
@Composable
private fun GroupBar(
    weights: Map<Int, Pair<Double, List<Int>>>,
    total: Double,
    stats: RangeBreakdown?,
    subrangeNames: List<String>,
    filter: BoardFilter,
    overlap: Pair<Int, List<Int>>,
) {
    val c = PokerTheme.colors
    // A non-positive total draws nothing, so the bar weights and the percentages below never
    // divide by zero.
    if (total <= 0.0) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(bottom = FloplineTokens.Space.sm)
            .then(
                if (weights.isEmpty()) {
                    // Tag only once there are groups to show.
                    Modifier
                } else {
                    Modifier.testTag("board-groups")
                },
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(modifier = Modifier.fillMaxWidth().height(8.dp), verticalAlignment = Alignment.Top) {
            // Map iteration order sets the segment order, and the chips below use the same loop,
            // so the bar and its legend line up.
            for ((color, pair) in weights) {
                // Compose rejects a Row weight of zero or less, so an empty group becomes a
                // hairline-thin slice instead of throwing. It stays at its position in the bar.
                Box(
                    modifier = Modifier
                        .weight(pair.first.toFloat().coerceAtLeast(0.0001f))
                        .fillMaxHeight()
                        .background(filterColor(color)),
                )
            }
            // The part of the total that no group covers gets a neutral segment. For example, a
            // total of 100 with groups of 30 and 20 leaves 50 for it. If the groups add up to more
            // than the total, the result is negative and no segment is drawn.
            val didNotFit = (total - weights.values.sumOf { it.first }).toFloat()
            // This threshold also keeps the weight above zero and skips float noise left by the
            // subtraction.
            if (didNotFit > 0.0001f) {
                Box(
                    modifier = Modifier
                        .weight(didNotFit)
                        .fillMaxHeight()
                        .background(c.hairline),
                )
            }
        }
        Spacer(Modifier.height(FloplineTokens.Space.xs))
        // With no groups, only the filter hint shows. Its wording follows the inverted flag.
        if (weights.isEmpty()) {
            Text(
                stringResource(if (filter.inverted) Res.string.filter_invert_hint else Res.string.filter_hint),
                color = c.muted, style = FloplineType.bodySm,
            )
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.md),
                verticalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xxs),
                content = {
                    // One chip per colour group; empty groups are kept.
                    for ((color, pair) in weights) {
                        // For example, 25 of a 200 total gives 12.5.
                        val pct = if (total > 0) 100.0 * pair.first / total else 0.0
            // The chip's stats come from the subrange named by the group's first index. The index
            // list must not be empty, because first() throws on an empty list.
            val sr = stats?.subranges?.firstOrNull { it.index == pair.second.first() }
                        // Zero combos but a single non-zero hole card: use the
                        // dominant wording instead of a bare 0%.
                        val dominant = pair.first == 0.0 &&
                            (sr?.breakdown?.nonZeroHoleCards ?: 0) == 1
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xs),
                        ) {
                            Box(
                                modifier = Modifier.size(10.dp).background(filterColor(color)),
                            )
                            // Chips at 0% are drawn dimmer, at 0.45 alpha instead of 0.78.
                            Text(
                                text = if (dominant) {
                                    // Inverted mode has no dominant-card wording and shows only
                                    // the percentage.
                                    if (filter.inverted) {
                                        stringResource(
                                            Res.string.statistics_fact_drawn_pct,
                                            formatPct(pct),
                                        )
                                    } else {
                                        stringResource(
                                            Res.string.statistics_fact_combos_dominant,
                                            sr?.breakdown?.nonZeroHoleCards ?: 0,
                                        )
                                    }
                                } else {
                                    if (filter.inverted) {
                                        // toInt() drops any fraction, so a weight of 12.75 shows
                                        // as 12 combos.
                                        stringResource(
                                            Res.string.statistics_fact_drawn_combos_pct,
                                            pair.first.toInt(),
                                            formatPct(pct),
                                        )
                                    } else {
                                        // toInt() drops any fraction, so a weight of 12.75 shows
                                        // as 12 combos.
                                        stringResource(
                                            Res.string.statistics_fact_combos_pct,
                                            pair.first.toInt(),
                                            formatPct(pct),
                                        )
                                    }
                                },
                                color = c.chalk.copy(alpha = if (pct > 0.0) 0.78f else 0.45f),
                                style = FloplineType.bodySm,
                            )
                        }
            }
                },
            )
            // The inverted hint is repeated under the chips so the inverted reading stays
            // explained once groups exist.
            if (filter.inverted) {
                Text(
                    stringResource(Res.string.filter_invert_hint),
                    modifier = Modifier.padding(top = FloplineTokens.Space.xxs),
                    color = c.muted, style = FloplineType.bodySm,
                )
            }
            // Overlap callout: combos that fall in two or more colour groups.
            val (overlapCount, involved) = overlap
            // The callout needs a positive count and at least two groups, since one group cannot
            // overlap itself.
            if (overlapCount > 0 && involved.size > 1) {
                FlowRow(
                    modifier = Modifier
                        .padding(top = FloplineTokens.Space.xxs)
                        .testTag("board-overlap"),
                    horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xs),
                    verticalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xxs),
                    itemVerticalAlignment = Alignment.CenterVertically,
                    content = {
                        Text(
                            stringResource(Res.string.board_overlap, overlapCount),
                            color = c.muted,
                            style = FloplineType.bodySm,
                        )
                        for (index in involved) {
                            // A subrange without an assigned colour falls back to its index mod 6,
                            // so index 7 uses colour 1.
                            val color = filter.subrangeColors.getOrElse(index) { index % 6 }
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xxs),
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .background(
                                            filterColor(color),
                                        ),
                                )
                                // An unnamed subrange is labelled with its one-based index, so
                                // index 2 reads "≥3".
                                Text(
                                    subrangeNames.getOrNull(index) ?: "≥${index + 1}",
                                    color = filterColor(color),
                                    style = FloplineType.caption,
                )
            }
                        }
                    },
                )
            }
        }
    }
}
