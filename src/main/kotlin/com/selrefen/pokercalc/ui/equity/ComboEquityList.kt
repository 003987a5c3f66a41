package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.Combos
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.combo_list_all
import com.selrefen.pokercalc.resources.combo_list_fewer
import com.selrefen.pokercalc.resources.combo_list_title
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.SuitIcon
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

// Per-combination equity for the shown player's range, taken from the result's
// [com.selrefen.pokercalc.engine.RangeBreakdown] without a new simulation. With more than one
// range in play, a row of chips picks the player.

private val Space = FloplineTokens.Space

/** The rows shown before "show all". */
private const val FIRST_ROWS = 20

/**
 * Every sampled set of hole cards in the shown range, highest to lowest equity, or nothing while
 * the result doesn't match the table or no unfolded player has a range breakdown.
 */
@Composable
fun ComboEquityList(
    state: EquityUiState,
    vm: EquityViewModel,
    preferred: Int,
    modifier: Modifier = Modifier,
) {
    // A result computed against a different table than the one on screen shows nothing.
    val result = state.result?.takeIf { it.players.size == state.players.size } ?: return
    // Seat order is kept, so the chips follow the table and the last fallback is the
    // lowest-numbered unfolded player with a breakdown.
    val rangePlayers = state.players.indices.filter {
        !state.players[it].folded && result.ranges.getOrNull(it) != null
    }
    if (rangePlayers.isEmpty()) return
    // A pick only stands while that player still has a range; otherwise the preferred player,
    // then the first one with a range.
    var picked by remember { mutableStateOf<Int?>(null) }
    // The pick is kept by seat index, so a player who folds or loses their range drops the pick
    // without clearing it. If that player gets a range again, the pick applies again.
    val index = picked?.takeIf { it in rangePlayers }
        ?: preferred.takeIf { it in rangePlayers }
        ?: rangePlayers.first()
    val range = state.players[index].range
    // The non-null assertion holds because index is always taken from rangePlayers, which only
    // holds players whose breakdown is non-null.
    val stats = result.ranges[index]!!
    // Recomputed only when the breakdown or the range changes.
    val rows = remember(stats, range) { comboEquities(range, stats) }
    // Not keyed on the player, so the expanded state carries over when another chip is picked.
    var all by remember { mutableStateOf(false) }
    LedgerSection(
        stringResource(Res.string.combo_list_title),
        modifier = modifier.testTag("combo-list"),
    ) {
        // With a single range in play, no chips are shown because there is nothing to choose.
        if (rangePlayers.size > 1) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(Space.xs),
                verticalAlignment = Alignment.Top,
            ) {
                rangePlayers.forEach { i ->
                    InkChip(selected = i == index, onClick = { picked = i }, height = 28.dp) {
                        // The swatch uses the same player colour as that player's equity bars
                        // below.
                        Box(Modifier.size(8.dp).background(PokerTheme.colors.player(i)))
                        Spacer(Modifier.width(Space.xs))
                        Text(playerLabel(state, i), style = FloplineType.labelMd)
                    }
                }
            }
            Spacer(Modifier.height(Space.xs))
        }
        // Only the first FIRST_ROWS rows unless expanded.
        val shown = if (all) rows else rows.take(FIRST_ROWS)
        // Ranks are 1-based and stay the same whether the list is collapsed or expanded, since
        // both start from the top row.
        shown.forEachIndexed { i, row ->
            ComboRow(i + 1, row, state.showOdds, PokerTheme.colors.player(index))
        }
        // With exactly FIRST_ROWS rows or fewer, everything is already shown and no toggle
        // appears.
        if (rows.size > FIRST_ROWS) {
            Spacer(Modifier.height(Space.xs))
            // The expand label is given the full row count, not the number of hidden rows.
            val toggle = if (all) stringResource(Res.string.combo_list_fewer)
            else stringResource(Res.string.combo_list_all, rows.size)
            FrameAction(
                toggle,
                onClick = { all = !all },
                modifier = Modifier.testTag("combo-list-all"),
            )
        }
    }
}

/**
 * Every combination in [range] with sampled runouts in [stats], with its equity and its weight as a
 * fraction, highest equity first. A combination's equity is its share units divided by its sample
 * count times 2520.
 */
fun comboEquities(range: HandRange, stats: RangeBreakdown): List<ComboEquity> =
    range.combos
        .asSequence()
        // Combinations without samples have no equity to show.
        .filter { stats.samples[it] > 0L }
        .map { ComboEquity(it, stats.shareUnits[it].toDouble() / (stats.samples[it] * RangeBreakdown.SHARE_UNIT), range.weight(it) / 100.0) }
        .sortedByDescending { it.equity }
        .toList()

/** One ranked combination: rank, the two cards, the equity bar, any weight, then the figures. */
@Composable
private fun ComboRow(rank: Int, row: ComboEquity, showOdds: Boolean, color: Color) {
    val colors = PokerTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Right-aligned within a minimum width so one- and two-digit ranks line up.
        Text(
            rank.toString(),
            style = FloplineType.monoSm,
            color = colors.muted,
            modifier = Modifier.widthIn(min = 28.dp),
            textAlign = TextAlign.End,
        )
        Spacer(Modifier.width(Space.sm))
        // The two cards, high first, coloured by suit.
        Row(
            modifier = Modifier.widthIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (card in listOf(Combos.high(row.combo), Combos.low(row.combo))) {
                // Rank is an index into the rank string, 0 to 12 with 0 as '2'. Any other value
                // would fail here.
                Text(
                    "23456789TJQKA"[card.rank].toString(),
                    style = FloplineType.monoMd,
                    color = colors.suit(card.suit),
                    fontWeight = FontWeight.SemiBold,
                )
                SuitIcon(card.suit, colors.suit(card.suit), Modifier.size(11.dp))
                Spacer(Modifier.width(3.dp))
            }
        }
        Spacer(Modifier.width(Space.sm))
        // Equity bar over a hairline track.
        Box(modifier = Modifier.weight(1f).height(4.dp).background(colors.hairline)) {
            // The fill fraction is clamped to 0..1 so the bar never spills past its track. For
            // example, an equity of 0.62 fills 62% of the width.
            Box(
                Modifier.fillMaxHeight()
                    .fillMaxWidth(row.equity.toFloat().coerceIn(0f, 1f))
                    .background(color),
            )
        }
        Spacer(Modifier.width(Space.sm))
        // The weight is shown only when below 100%.
        if (row.weight < 0.999) {
            Text(formatPercent(row.weight, 0), style = FloplineType.monoSm, color = colors.muted)
        }
        // The minimum width keeps the equity column lined up whether or not a weight is shown
        // before it.
        Text(
            formatEquity(row.equity, showOdds),
            style = FloplineType.monoMd,
            modifier = Modifier.widthIn(min = 56.dp),
            textAlign = TextAlign.End,
        )
    }
}
