/*
 * Builds the range screen's extra pieces: localized names for range groups and hand rankings, a
 * per-class equity table with a threshold that cuts a range in two, a 13x13 grid that shades how
 * much of each class lies in a highlighted combo set, and a ranking picker. `classEquities` turns
 * a `HandRange` and its `RangeBreakdown` into sorted rows. `filterByEquity` reuses those rows to
 * pick which classes survive. `EquityDetailsDialog` shows the same rows and hands the filtered
 * range to its caller through `onApply`. The grid and the menu are standalone and only read what
 * they are given.
 */
package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.engine.RangeGroup
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.group_broadways
import com.selrefen.pokercalc.resources.group_offsuit_aces
import com.selrefen.pokercalc.resources.group_pairs_all
import com.selrefen.pokercalc.resources.group_pairs_high
import com.selrefen.pokercalc.resources.group_pairs_low
import com.selrefen.pokercalc.resources.group_pairs_medium
import com.selrefen.pokercalc.resources.group_sklansky
import com.selrefen.pokercalc.resources.group_suited_aces
import com.selrefen.pokercalc.resources.group_suited_connectors
import com.selrefen.pokercalc.resources.group_suited_one_gappers
import com.selrefen.pokercalc.resources.group_suited_two_gappers
import com.selrefen.pokercalc.resources.heat_keep_above
import com.selrefen.pokercalc.resources.heat_keep_below
import com.selrefen.pokercalc.resources.heat_split
import com.selrefen.pokercalc.resources.heat_threshold
import com.selrefen.pokercalc.resources.ranking_chen
import com.selrefen.pokercalc.resources.ranking_label
import com.selrefen.pokercalc.resources.ranking_sklansky
import com.selrefen.pokercalc.resources.ranking_vs_five
import com.selrefen.pokercalc.resources.ranking_vs_one
import com.selrefen.pokercalc.resources.ranking_vs_two
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.LedgerSlider
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.formatFixed
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.fixedSp

import org.jetbrains.compose.resources.stringResource

/**
 * Ten named groups map to their own strings; every other group is labelled as a Sklansky tier,
 * numbered by its 1-based position in `RangeGroup.SKLANSKY` (the first entry shows as 1).
 */
@Composable
internal fun groupName(group: RangeGroup): String =
    when (group) {
        RangeGroup.PAIRS_ALL -> stringResource(Res.string.group_pairs_all)
        RangeGroup.PAIRS_HIGH -> stringResource(Res.string.group_pairs_high)
        RangeGroup.PAIRS_MEDIUM -> stringResource(Res.string.group_pairs_medium)
        RangeGroup.PAIRS_LOW -> stringResource(Res.string.group_pairs_low)
        RangeGroup.BROADWAYS -> stringResource(Res.string.group_broadways)
        RangeGroup.SUITED_ACES -> stringResource(Res.string.group_suited_aces)
        RangeGroup.OFFSUIT_ACES -> stringResource(Res.string.group_offsuit_aces)
        RangeGroup.SUITED_CONNECTORS -> stringResource(Res.string.group_suited_connectors)
        RangeGroup.SUITED_ONE_GAPPERS -> stringResource(Res.string.group_suited_one_gappers)
        RangeGroup.SUITED_TWO_GAPPERS -> stringResource(Res.string.group_suited_two_gappers)
        else -> stringResource(
            Res.string.group_sklansky,
            RangeGroup.SKLANSKY.indexOf(group) + 1,
        )
    }

/** Equity of every hand class *actually present* in [range], best first. */
internal fun classEquities(range: HandRange, breakdown: RangeBreakdown): List<ClassEquity> =
    HandClass.ALL.mapNotNull { cls ->
        if (range.countOf(cls) == 0) return@mapNotNull null
        // Classes the breakdown has no equity for are dropped, so they never appear in the table
        // or in either filtered half.
        val eq = breakdown.equity(cls) ?: return@mapNotNull null
        // Only combos that got at least one sample count toward the row's weight, so a class can
        // be present in the range yet show less weight than its full combos.
        val live = cls.combos().sumOf { c ->
            if (breakdown.samples[c] > 0) range.weight(c) else 0
        }
        // Weight is scaled down by 100; for example, four sampled combos at weight 100 each sum to
        // 400 and give 4.0.
        ClassEquity(cls, eq, live / 100.0)
    }.sortedByDescending { it.equity }

/** Keeps the combos of [range] whose class equity is at or above [threshold], or below it. */
internal fun filterByEquity(
    range: HandRange,
    breakdown: RangeBreakdown,
    threshold: Double,
    above: Boolean,
): HandRange {
    // Collects the combo ids of every class on the kept side; the range is then filtered by
    // membership in this set, so weights of kept combos are carried over as they are.
    val keep = HashSet<Int>()
    // The split is `>=` for above and `<` for below, so a class exactly at the threshold goes to
    // the above half. The two halves never share a class, and together they cover every class that
    // has an equity.
    classEquities(range, breakdown)
        .filter { if (above) it.equity >= threshold else it.equity < threshold }
        .forEach { keep.addAll(it.handClass.combos().toList()) }
    return range.filter { it in keep }
}

/**
 * The per-class equity breakdown of a range, with an equity threshold that splits it in two
 * and keeps either half.
 */
@Composable
internal fun EquityDetailsDialog(
    range: HandRange,
    breakdown: RangeBreakdown,
    activePlayers: Int,
    onApply: (HandRange) -> Unit,
    onDismiss: () -> Unit,
) {
    // Rows are recomputed only when the range or the breakdown changes, not on every slider move.
    val rows = remember(range, breakdown) { classEquities(range, breakdown) }
    // The floor keeps the total positive when no row has weight, so the per-row calculations given
    // this value never divide by zero.
    val totalCombos = rows.sumOf { it.weight }.coerceAtLeast(1e-9)
    // Threshold is held in percent (0 to 100) while equities are fractions, which is why every
    // comparison divides it by 100. It is not keyed on the range, so it keeps its value if the
    // range changes while the dialog stays open.
    var threshold by remember { mutableFloatStateOf(50f) }
    // These two sums drive the enabled state of the keep buttons and the split text; they use the
    // same `>=` and `<` rule as `filterByEquity`, so the counts match what applying would keep.
    val keepingAbove = rows.filter { it.equity >= threshold / 100.0 }.sumOf { it.weight }
    val keepingBelow = rows.filter { it.equity < threshold / 100.0 }.sumOf { it.weight }

    // The dismiss action and the two keep actions are all placed in the confirm slot and wrap to
    // new lines when the dialog is narrow.
    LedgerDialog(
        onDismiss = onDismiss,
        title = {},
        confirmLabel = {
            FlowRow(horizontalArrangement = Arrangement.End) {
                // Closes the dialog without applying any filter.
                TextButton(onClick = onDismiss) {}
                // Applies the lower half, then closes the dialog. It is disabled when no weighted
                // class lies below the threshold, so it cannot produce an empty range.
                TextButton(
                    onClick = {
                        onApply(filterByEquity(range, breakdown, threshold / 100.0, false))
                        onDismiss()
                    },
                    enabled = keepingBelow > 0,
                    modifier = Modifier.testTag("heat-keep-below"),
                ) { Text(stringResource(Res.string.heat_keep_below, "${formatFixed(threshold, 0)}%")) }
                // Applies the upper half, then closes the dialog; it is disabled when nothing sits
                // at or above the threshold.
                TextButton(
                    onClick = {
                        onApply(filterByEquity(range, breakdown, threshold / 100.0, true))
                        onDismiss()
                    },
                    enabled = keepingAbove > 0,
                    modifier = Modifier.testTag("heat-keep-above"),
                ) { Text(stringResource(Res.string.heat_keep_above, "${formatFixed(threshold, 0)}%")) }
            }
        },
        modifier = Modifier.exposeTestTags(),
        content = {
            Column {
                // The table height is capped at 320 dp so a full range scrolls instead of pushing
                // the slider off the dialog.
                LazyColumn(
                    Modifier.heightIn(max = 320.dp).testTag("heat-table"),
                ) {
                    // Rows are keyed by the class's text, which is unique because `classEquities`
                    // emits each class at most once.
                    items(rows, key = { it.handClass.toString() }) { row ->
                        equityRow(row, activePlayers, totalCombos)
                    }
                }
                Spacer(Modifier.padding(4.dp))
                Text(
                    stringResource(Res.string.heat_threshold, "${formatFixed(threshold, 0)}%"),
                    style = MaterialTheme.typography.labelLarge,
                )
                // Incoming values are truncated to whole percents, so 49.7 becomes 49. The label
                // and the split then always show an integer that matches the value compared.
                LedgerSlider(
                    value = threshold,
                    onValueChange = { threshold = it.toInt().toFloat() },
                    valueRange = 0f..100f,
                    modifier = Modifier.testTag("heat-threshold"),
                )
                // Shows the threshold followed by the weight on each side, above first and then
                // below.
                Text(
                    stringResource(
                        Res.string.heat_split,
                        "${formatFixed(threshold, 0)}%",
                        combosText(keepingAbove),
                        combosText(keepingBelow),
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("heat-split"),
                )
            }
        },
    )
}

/**
 * The 13x13 range grid, each class shaded by the share of its in-range weight that lies in
 * [highlight].
 */
@Composable
internal fun RangeHighlightGrid(
    range: HandRange,
    highlight: Set<Int>,
    modifier: Modifier = Modifier,
) {
    // Theme palette used for the cell fills and their text colours.
    val pk = PokerTheme.colors
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Width is capped at 360 dp and the aspect ratio is forced to 1, so the 13 rows and 13
        // columns stay square.
        BoxWithConstraints(
            Modifier.widthIn(max = 360.dp).fillMaxWidth().aspectRatio(1f).testTag("highlight-grid"),
        ) {
            // Cell width drives the font size below (26% of it), so labels scale with the grid.
            val cellW = maxWidth / 13
            Column(Modifier.fillMaxSize()) {
                for (row in 0 until 13) {
                    Row(Modifier.weight(1f)) {
                        for (col in 0 until 13) {
                            val cls = HandClass.atGrid(row, col)
                            val combos = cls.combos()
                            // Sums the range weight of the class's combos, and separately the part
                            // of that weight that is in `highlight`. For example, six combos at
                            // weight 100 with three highlighted give 600 and 300, so the share is
                            // 0.5.
                            val inRange = combos.sumOf { range.weight(it) }
                            val kept = combos.sumOf { if (it in highlight) range.weight(it) else 0 }
                            // Combos in `highlight` that carry no range weight add nothing, so a
                            // class outside the range always gets a share of 0.
                            val share = if (inRange == 0) 0f else kept.toFloat() / inRange
                            // Three cases: a class not in the range gets the plain cell colour, a
                            // partly or fully highlighted class is shaded by its share, and a
                            // class in the range with nothing highlighted gets step 3.
                            val background =
                                when {
                                    inRange == 0 -> pk.cell
                                    share > 0f -> pk.weighted(share)
                                    else -> pk.steps[3]
                                }
                            Box(
                                Modifier.weight(1f).fillMaxHeight().padding(0.5.dp).background(background),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    cls.toString(),
                                    color =
                                        when {
                                            // Text colour follows the same three cases as the
                                            // fill, so labels stay readable on each background.
                                            share > 0f -> pk.onWeighted(share)
                                            inRange > 0 -> pk.onStep(3)
                                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                                        },
                                    fontSize = fixedSp(cellW * 0.26f),
                                    textAlign = TextAlign.Center,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun rankingName(ranking: HandRanking): String =
    stringResource(
        when (ranking) {
            // The `when` has no else branch, so adding a ranking entry will not compile until it
            // gets a string here.
            HandRanking.EQUITY_VS_ONE -> Res.string.ranking_vs_one
            HandRanking.EQUITY_VS_TWO -> Res.string.ranking_vs_two
            HandRanking.EQUITY_VS_FIVE -> Res.string.ranking_vs_five
            HandRanking.SKLANSKY_MALMUTH -> Res.string.ranking_sklansky
            HandRanking.CHEN -> Res.string.ranking_chen
        },
    )

/** The ranking selector: shows the current ranking and opens a menu of all rankings. */
@Composable
internal fun RankingMenu(
    ranking: HandRanking,
    onSelect: (HandRanking) -> Unit,
) {
    // Whether the dropdown is showing; it is local to this selector and starts closed.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        FrameAction(
            text = stringResource(Res.string.ranking_label, rankingName(ranking)) + " ▾",
            onClick = { open = true },
            modifier = Modifier.testTag("range-ranking"),
        )
        LedgerMenu(open, { open = false }, Modifier.exposeTestTags()) {
            for (option in HandRanking.entries) {
                DropdownMenuItem(
                    text = { Text((if (option == ranking) "✓  " else "     ") + rankingName(option)) },
                    onClick = {
                        open = false
                        if (option != ranking) onSelect(option)
                    },
                    modifier = Modifier.testTag("ranking-${option.name}"),
                )
            }
        }
    }
}
