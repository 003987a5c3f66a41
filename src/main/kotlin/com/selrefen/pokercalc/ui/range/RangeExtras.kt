/*
 * Builds the range screen's extra views: an equity table per hand class with a cutoff filter, a
 * display-only 13×13 grid that paints highlight colors over live combos, a ranking picker, and
 * localized group names. Data flows from a HandRange and a RangeBreakdown into classEquities.
 * filterByEquity and EquityDetailsDialog both build on those rows. The dialog keeps its cutoff in
 * local state and only hands a new HandRange to onApply when a keep button is pressed. RankingMenu
 * and groupName only turn enum values into strings. Selection state stays with the caller.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.Combos
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.engine.RangeGroup
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.common_cancel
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
import com.selrefen.pokercalc.resources.heat_title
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
import com.selrefen.pokercalc.ui.theme.HandKind
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.equityStep
import com.selrefen.pokercalc.ui.theme.fixedSp
import org.jetbrains.compose.resources.stringResource

/**
 * One row of an Equity details table: the class, its equity from the breakdown, and the range weight of its sampled
 * combos.
 */
internal data class ClassEquity(
    val handClass: HandClass,
    val equity: Double,
    val weight: Double,
)

/**
 * Per-class equity for the classes of [range] that have a result in [breakdown] (see [RangeBreakdown.equity]),
 * strongest first.
 */
internal fun classEquities(range: HandRange, breakdown: RangeBreakdown): List<ClassEquity> = HandClass.ALL
    .mapNotNull { hc ->
        if (range.countOf(hc) == 0) return@mapNotNull null
        // Classes with no equity result in the breakdown are left out here. They never appear as
        // rows, and filterByEquity drops their combos under either cutoff.
        val eq = breakdown.equity(hc) ?: return@mapNotNull null
        // The weight sums range.weight over the class's combos whose sample count is positive, so
        // unsampled combos add nothing to the row.
        val live = hc.combos().filter { breakdown.samples[it] > 0L }.sumOf { range.weight(it) }
        // The summed weight is divided by 100 before it is stored. The rows are then sorted by
        // equity, highest first, and that is the table order.
        ClassEquity(hc, eq, live / 100.0)
    }.sortedByDescending { it.equity }

/**
 * Filters [range] to keep only the combos of the classes whose equity is at/above (or below) [threshold].
 * Relative to the classes still in play.
 */
internal fun filterByEquity(
    range: HandRange,
    breakdown: RangeBreakdown,
    threshold: Double,
    above: Boolean,
): HandRange {
    // threshold is a fraction of 1, not a percent: the dialog passes 0.5 for its 50% slider. A
    // class exactly at the threshold counts as above. With 0.5, a class at 0.5 is kept by above =
    // true and dropped by above = false.
    val keep = classEquities(range, breakdown)
        .filter { if (above) it.equity >= threshold else it.equity < threshold }
        .flatMapTo(HashSet<Int>()) { it.handClass.combos().asIterable() }
    // The set holds the combo ids of every passing class, so the range is filtered combo by combo
    // and keeps nothing outside those classes.
    return range.filter { it in keep }
}

/**
 * The Equity details popup: one row per class with its equity, strongest first, plus a cutoff slider that splits the
 * table into the classes to keep vs drop and buttons to filter the range at that threshold.
 */
@Composable
internal fun EquityDetailsDialog(
    range: HandRange,
    breakdown: RangeBreakdown,
    activePlayers: Int,
    onApply: (HandRange) -> Unit,
    onDismiss: () -> Unit,
) {
    // Rows are recomputed only when range or breakdown changes, not on each slider move.
    val rows = remember(range, breakdown) { classEquities(range, breakdown) }
    val total = rows.sumOf { it.weight }.coerceAtLeast(1e-9)
    // The cutoff is held in whole percents from 0 to 100 and starts at 50. It lives only in this
    // dialog and is reset when the dialog leaves composition.
    var threshold by remember { mutableFloatStateOf(50f) }
    // Both sums split the row weights at the cutoff with the same >= and < rule as filterByEquity.
    // Example: rows at 0.62 and 0.41 with the slider at 50 put the first in above and the second
    // in below. A side with zero weight disables its button.
    val above = rows.filter { it.equity >= threshold / 100.0 }.sumOf { it.weight }
    val below = rows.filter { it.equity < threshold / 100.0 }.sumOf { it.weight }
    LedgerDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.heat_title)) },
        confirmButton = {
            FlowRow(horizontalArrangement = Arrangement.End) {
                // Cancel only dismisses and leaves the range untouched.
                TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) }
                // Hands the range filtered to classes under the cutoff to onApply, then dismisses.
                // Both happen in that order in one click.
                TextButton(
                    onClick = {
                        onApply(filterByEquity(range, breakdown, threshold / 100.0, above = false))
                        onDismiss()
                    },
                    enabled = below > 0.0,
                    modifier = Modifier.testTag("heat-keep-below"),
                ) { Text(stringResource(Res.string.heat_keep_below, "${formatFixed(threshold.toDouble(), 0)}%")) }
                // Same as the keep-below button, but keeps the classes at or above the cutoff.
                TextButton(
                    onClick = {
                        onApply(filterByEquity(range, breakdown, threshold / 100.0, above = true))
                        onDismiss()
                    },
                    enabled = above > 0.0,
                    modifier = Modifier.testTag("heat-keep-above"),
                ) { Text(stringResource(Res.string.heat_keep_above, "${formatFixed(threshold.toDouble(), 0)}%")) }
            }
        },
        modifier = Modifier.exposeTestTags(),
        text = {
        Column {
            // The table is capped at 320dp tall and scrolls past that.
            LazyColumn(
                modifier = Modifier.heightIn(max = 320.dp).testTag("heat-table"),
            ) {
                // Items are keyed by class name, so a class can appear only once. classEquities
                // yields at most one row per entry of HandClass.ALL.
                items(rows, key = { it.handClass.toString() }) { r ->
                    val frac = r.equity.coerceIn(0.0, 1.0)
                    // One color comes from textOn of the equity step color for this many players.
                    // It is used both for the bar and for the percentage text.
                    val heat = PokerTheme.colors.textOn(
                        PokerTheme.colors.steps[equityStep(r.equity, activePlayers)],
                    )
                    // Row layout: a fixed 36dp label, a bar that takes the remaining width, and a
                    // fixed 54dp percentage.
                    Row(
                        modifier = Modifier.fillMaxWidth().testTag("equity-row-$r")
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = r.handClass.toString(),
                            modifier = Modifier.width(36.dp),
                            fontFamily = FontFamily.Monospace,
                            fontSize = fixedSp(13.dp),
                            maxLines = 1,
                            softWrap = false,
                        )
                        // The track fills the space left over. The inner box covers frac of it, so
                        // equity 0.62 fills 62% of the track, and values outside 0..1 are clamped
                        // to an empty or full bar.
                        Box(
                            modifier = Modifier.weight(1f).height(12.dp)
                                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                        ) {
                            Box(
                                modifier = Modifier.fillMaxHeight().fillMaxWidth(frac.toFloat())
                                    .background(heat),
                            )
                        }
                        // Shows the equity times 100 with one decimal, so 0.623 reads 62.3%.
                        Text(
                            text = formatFixed(r.equity * 100, 1) + "%",
                            modifier = Modifier.width(54.dp).padding(start = 8.dp),
                            color = heat,
                            fontFamily = FontFamily.Monospace,
                            fontSize = fixedSp(13.dp),
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
            }
            // Leaves a small gap between the table and the cutoff controls.
            Spacer(Modifier.padding(4.dp))
            Text(
                text = stringResource(Res.string.heat_threshold, "${formatFixed(threshold.toDouble(), 0)}%"),
                style = MaterialTheme.typography.labelLarge,
            )
            // Slider values are truncated to whole percents. Dragging to 49.8 sets 49, so the
            // labels never show a fraction.
            LedgerSlider(
                value = threshold,
                onValueChange = { threshold = it.toInt().toFloat() },
                valueRange = 0f..100f,
                modifier = Modifier.testTag("heat-threshold"),
            )
            // Keep/drop split at the cutoff.
            Text(
                text = stringResource(
                    Res.string.heat_split,
                    "${formatFixed(threshold.toDouble(), 0)}%", combosText(above), combosText(below),
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("heat-split"),
            )
        }
        },
    )
}

// -- Range highlight grid --------------------------------------------------------------------------------------------

/**
 * Display-only range grid: each class with highlighted combos is split left→right into one segment per highlight
 * color, sized by that color's share of the class's live combos. A class with no highlight keeps its weighted-range
 * fill. The label takes the most common highlight color when at least half the live combos are highlighted.
 */
@Composable
internal fun RangeHighlightGrid(
    range: HandRange,
    highlight: Map<Int, Color>?,
    // Mask of board-dead cards; a combo touching one is not counted as live. 0 when no clipping applies.
    deadMask: Long,
    modifier: Modifier = Modifier,
) {
    val colors = PokerTheme.colors
    // Centers the grid horizontally in the full width given by the caller.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The grid is square and at most 360dp wide. BoxWithConstraints exposes that width for
        // sizing the labels.
        BoxWithConstraints(
            modifier = Modifier
                .widthIn(max = 360.dp).fillMaxWidth().aspectRatio(1f)
                .testTag("highlight-grid"),
        ) {
            // cell is one thirteenth of the grid width and is used only to scale the label font.
            val cell = maxWidth / 13
            Column(modifier = Modifier.fillMaxSize()) {
                // There are 13 rows of 13 classes. Each row and each cell takes an equal weight
                // share, with 0.5dp padding leaving thin gaps between cells.
                for (row in 0..12) {
                    Row(
                        modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (col in 0..12) {
                            val hc = HandClass.atGrid(row, col)
                            val fill = range.fillOf(hc)
                            // Board-dead combos are not real hands: a class is live only through its remaining combos.
                            val liveCombos = hc.combos()
                                .filter { range.contains(it) && (Combos.mask(it) and deadMask) == 0L }
                            // With no highlight map nothing is lit. Otherwise each live combo adds
                            // its color only if it has one, so lit can be shorter than liveCombos.
                            val lit = if (highlight == null) {
                                emptyList()
                            } else {
                                liveCombos.mapNotNull { highlight[it] }
                            }
                            val kind = HandKind.atGrid(row, col)
                            // Diagonal cells, where row equals col, use the pair base color.
                            val base = if (row == col) colors.cellPair else colors.cell
                            // The most frequent highlight color among lit combos, or null when
                            // none are lit.
                            val litMain = lit.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
                            // While highlighting, a filled class with live combos is drawn faded.
                            val filtering = highlight != null && fill > 0.0 && liveCombos.isNotEmpty()
                            // Branch order matters: the faded look while highlighting wins over
                            // the weighted fill, and only an unfilled class shows the plain base.
                            val bg = when {
                                filtering -> colors.unlit(base)
                                fill > 0.0 -> colors.weighted(fill, kind)
                                else -> base
                            }
                            // A class at least half lit reads in its main highlight color; otherwise the text follows
                            // the background.
                            val onBg = when {
                                // Example: 6 live combos with 3 lit gives 3 * 2 >= 6, so the label
                                // takes the text color for litMain. With only 2 lit, it falls
                                // through to the next case.
                                litMain != null && lit.size * 2 >= liveCombos.size -> colors.textOn(litMain)
                                // A faded cell gets text chosen for contrast with the faded
                                // background, not with the weighted fill.
                                filtering -> colors.textOn(bg)
                                fill > 0.0 -> colors.onWeighted(fill, kind)
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                            // The background is painted first and the segments are drawn over it,
                            // below the label. The draw block is added only when lit is not empty,
                            // which also keeps liveCombos.size from being zero in the width
                            // division.
                            Box(
                                modifier = Modifier.weight(1f).fillMaxHeight().padding(0.5.dp)
                                    .background(bg)
                                    .then(
                                        if (lit.isEmpty()) Modifier else Modifier.drawBehind {
                                            // Segment widths are shares of the class's live combos.
                                            var x = 0f
                                            // Segments go left to right, one per distinct color,
                                            // each starting where the previous one ended. Unlit
                                            // combos leave the rest of the cell showing bg.
                                            // Example: 12 live combos with 4 red and 2 blue draw
                                            // red over a third of the width, blue over a sixth,
                                            // and leave half as bg.
                                            lit.groupingBy { it }.eachCount().forEach { (c, n) ->
                                                val w = size.width * n / liveCombos.size
                                                drawRect(c, Offset(x, 0f), Size(w, size.height))
                                                x += w
                                            }
                                        },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The font is 26% of the cell width, and the label never wraps.
                                Text(hc.toString(), color = onBg, fontSize = fixedSp(cell * 0.26f), textAlign = TextAlign.Center, softWrap = false, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}

// -- Ranking menu --------------------------------------------------------------------------------------
@Composable
internal fun rankingName(ranking: HandRanking): String {
    // The when is exhaustive over HandRanking, so a new entry fails to compile until it is given a
    // string here.
    val res = when (ranking) {
        HandRanking.EQUITY_VS_ONE -> Res.string.ranking_vs_one
        HandRanking.EQUITY_VS_TWO -> Res.string.ranking_vs_two
        HandRanking.EQUITY_VS_FIVE -> Res.string.ranking_vs_five
        HandRanking.SKLANSKY_MALMUTH -> Res.string.ranking_sklansky
        HandRanking.CHEN -> Res.string.ranking_chen
    }
    return stringResource(res)
}
/**
 * A button shows the current ranking, and its dropdown lists every HandRanking. Picking the
 * current one only closes the menu, so onSelect fires only on a real change.
 */
@Composable
internal fun RankingMenu(ranking: HandRanking, onSelect: (HandRanking) -> Unit) {
    // expanded is local UI state. The selected ranking itself is owned by the caller and arrives
    // through ranking.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        FrameAction(stringResource(Res.string.ranking_label, rankingName(ranking)) + " ▾", { expanded = true }, Modifier.testTag("range-ranking"))
        LedgerMenu(expanded, { expanded = false }, Modifier.exposeTestTags()) {
            for (r in HandRanking.entries) {
                // The current entry is prefixed with a check mark and the others with spaces, so
                // the names line up.
                DropdownMenuItem(
                    text = { Text((if (r == ranking) "✓  " else "     ") + rankingName(r)) },
                    onClick = { expanded = false; if (r != ranking) onSelect(r) },
                    modifier = Modifier.testTag("ranking-${r.name}"),
                )
            }
        }
    }
}

/** Localized display name for one group. */
@Composable
internal fun groupName(group: RangeGroup): String = when (group) {
    // Each named group maps to its own string. Every other group falls to the else branch, which
    // labels it with the Sklansky string and its 1-based position in RangeGroup.SKLANSKY. A group
    // missing from that list would get 0, since indexOf returns -1.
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
    else -> stringResource(Res.string.group_sklansky, RangeGroup.SKLANSKY.indexOf(group) + 1)
}
