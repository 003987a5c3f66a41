/*
 * Shows how a hand range splits into made-hand categories and draws on a given board, and lets the
 * user tick categories to build a narrower range that is passed back through onKeep.
 * BoardBreakdownScreen computes the breakdown once per range, board and dead mask, and holds the
 * user's choice as a set of category keys. On every recomposition it turns that set into one set
 * of combos, which drives the grid highlight, the keep button's label and the range built by
 * BoardAnalysis.keepRange. CategoryRow draws each category with its share bar and, when simulation
 * results are supplied, an equity pooled over that category's combos.
 */
package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

import com.selrefen.pokercalc.engine.BoardAnalysis
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.CategoryStat
import com.selrefen.pokercalc.engine.DrawType
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.back
import com.selrefen.pokercalc.resources.board_breakdown_hint
import com.selrefen.pokercalc.resources.board_breakdown_title
import com.selrefen.pokercalc.resources.board_draws
import com.selrefen.pokercalc.resources.board_made
import com.selrefen.pokercalc.resources.clear
import com.selrefen.pokercalc.resources.equity_short
import com.selrefen.pokercalc.resources.keep_selected
import com.selrefen.pokercalc.ui.components.CardSlot
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.OutlineButton
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.range.RangeHighlightGrid
import com.selrefen.pokercalc.ui.range.combosText
import com.selrefen.pokercalc.ui.theme.FloplineType

import org.jetbrains.compose.resources.stringResource

/**
 * Board breakdown of a range by made-hand category and draw; selected
 * categories can be kept as a new range.
 *
 * Each category's equity comes from the simulation results in [RangeBreakdown].
 */
@Composable
fun BoardBreakdownScreen(
    playerLabel: String,
    range: HandRange,
    board: List<Card>,
    deadMask: Long,
    stats: RangeBreakdown?,
    onKeep: (HandRange) -> Unit,
    onClose: () -> Unit,
    contentPadding: PaddingValues,
) {
    // System back navigation goes to onClose, the same callback the back icon uses, so both ways
    // of leaving behave alike.
    NavigationBackHandler(
        rememberNavigationEventState(NavigationEventInfo.None),
        onBackCompleted = onClose,
    )
    // The analysis is recomputed only when range, board or deadMask changes, not on each selection
    // toggle.
    val breakdown = remember(range, board, deadMask) {
        BoardAnalysis.breakdown(range, board, deadMask)
    }
    // The selection is reset to empty when the range or board changes, but a change to deadMask
    // alone keeps it. The set holds MadeHand and DrawType keys together, which is why its type is
    // Set<Any>.
    var selected by remember(range, board) {
        mutableStateOf<Set<Any>>(emptySet())
    }
    // Combos of every selected category
    val keep = buildSet {
        // A key that is neither a MadeHand nor a DrawType yields null and adds no combos.
        selected.forEach { key ->
            val stat = when (key) {
                is MadeHand -> breakdown.made[key]
                is DrawType -> breakdown.draws[key]
                else -> null
            }
            // Because keep is a set, a combo listed under both a ticked made hand and a ticked
            // draw is counted once here and once in keepWeight.
            stat?.combos?.forEach { add(it) }
        }
    }
    // Sums each kept combo's weight in the range, then divides by 100. For example, two combos
    // with weights 100 and 50 give 1.5, which is the value formatted on the keep button.
    val keepWeight = keep.sumOf { range.weight(it) } / 100.0

    // Only the top and bottom insets of contentPadding are applied; horizontal padding comes from
    // the inner rows.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                top = contentPadding.calculateTopPadding(),
                bottom = contentPadding.calculateBottomPadding(),
            ),
    ) {
        Row(modifier = Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconAction(stringResource(Res.string.back), onClose,
                Modifier.testTag("board-close")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text(stringResource(Res.string.board_breakdown_title, playerLabel),
                modifier = Modifier.weight(1f), style = FloplineType.titleLg)
            Row(
                modifier = Modifier.padding(end = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Shows the board cards in the title row at a reduced size.
                for (card in board) CardSlot(card, size = 26.dp)
            }
        }
        Text(stringResource(Res.string.board_breakdown_hint),
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)

        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            item {
                // Shows the whole range with the currently kept combos highlighted, so the grid
                // updates as categories are ticked.
                RangeHighlightGrid(range, keep, Modifier.padding(vertical = 4.dp))
            }

            item { SectionTitle(stringResource(Res.string.board_made)) }
            // Rows are keyed by category name, so Compose keeps each row's identity while the list
            // is rebuilt.
            items(breakdown.made.entries.toList(), key = { it.key.name }) { (hand, stat) ->
                val total = breakdown.made.values.sumOf { it.weight }
                CategoryRow(
                    name = hand.name, stat = stat,
                    fraction = if (total > 0.0) stat.weight / total else 0.0, range = range,
                    stats = stats, checked = hand in selected, tag = "board-made",
                    onToggle = { selected = if (hand in selected) selected - hand else selected + hand },
                )
            }

            // The draws heading and rows are left out entirely when no draw category was found.
            if (breakdown.draws.isNotEmpty()) {
                item { SectionTitle(stringResource(Res.string.board_draws)) }
                items(breakdown.draws.entries.toList(), key = { it.key.name }) { (draw, stat) ->
                    val total = breakdown.made.values.sumOf { it.weight }
                    CategoryRow(
                        name = draw.name, stat = stat,
                        fraction = if (total > 0.0) stat.weight / total else 0.0, range = range,
                        stats = stats, checked = draw in selected, tag = "board-draw",
                        onToggle = { selected = if (draw in selected) selected - draw else selected + draw },
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainerLow)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clears every ticked category and is disabled while nothing is ticked.
            OutlineButton(
                onClick = { selected = emptySet() },
                enabled = selected.isNotEmpty(),
                modifier = Modifier.testTag("board-clear-selection"),
            ) { Text(stringResource(Res.string.clear)) }
            Spacer(Modifier.weight(1f))
            // Disabled when the ticked categories hold no combos. On click it builds the new range
            // from range, keep, board and deadMask and passes it to onKeep.
            InkButton(
                onClick = { onKeep(BoardAnalysis.keepRange(range, keep, board, deadMask)) },
                enabled = keep.isNotEmpty(),
                modifier = Modifier.testTag("board-keep"),
            ) {
                Text(stringResource(Res.string.keep_selected, keepWeight.combosText()))
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Uses LedgerSection with empty content so it serves only as a heading.
    LedgerSection(text, Modifier.padding(top = 12.dp)) {}
}

/**
 * One category row: checkbox, name with its share bar, the share, and its
 * combos with showdown equity when simulation results are available.
 */
@Composable
private fun CategoryRow(
    name: String,
    stat: CategoryStat,
    fraction: Double,
    range: HandRange,
    stats: RangeBreakdown?,
    checked: Boolean,
    tag: String,
    onToggle: () -> Unit,
) {
    // Pools the per-combo simulation counters for all of this category's combos, then divides the
    // summed share units by the summed samples times 2520. For example, 10 samples and 12600 units
    // give 12600 / 25200 = 0.5. The result is null when stats is null or the combos have no
    // samples, and then no equity is shown.
    val equity = stats?.let {
        var samples = 0L
        var units = 0L
        for (combo in stat.combos) {
            samples += it.samples[combo]
            units += it.shareUnits[combo]
        }
        // Multiplying the pooled samples rather than averaging per-combo ratios weights each combo
        // by how often it was sampled.
        if (samples == 0L) null else units.toDouble() / (samples * 2520L)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .background(if (checked) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.surfaceContainer)
            .padding(end = 12.dp, top = 2.dp, bottom = 2.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new checked value is ignored; the row's state comes only from the checked parameter.
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Column(modifier = Modifier.weight(3f)) {
            Text(name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            ) {
                // The filled bar's width is the fraction of the track. For example, 0.25 fills a
                // quarter of the width.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction.toFloat())
                        .background(MaterialTheme.colorScheme.primary)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // With fill = false this column takes at most its weighted share of the width, but can
        // shrink to fit its text.
        Column(modifier = Modifier.weight(2f, fill = false), horizontalAlignment = Alignment.End) {
            Text(fraction.formatPercent(), style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold)
            // Puts the combo count and, when available, the equity rounded to whole percent on one
            // line.
            Text(
                stat.weight.combosText() +
                    if (equity == null) "" else " · " + stringResource(
                        Res.string.equity_short, equity.formatPercent(0)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
            )
        }
    }
}
