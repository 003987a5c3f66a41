package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.EquityMethod
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandCategory
import com.selrefen.pokercalc.engine.PlayerEquity
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.mode_cards
import com.selrefen.pokercalc.resources.mode_range
import com.selrefen.pokercalc.resources.random_hand
import com.selrefen.pokercalc.ui.components.CardSlot
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.onSecondaryClick
import com.selrefen.pokercalc.ui.range.SubrangeEquityLine
import com.selrefen.pokercalc.ui.range.subrangeStats
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

private val Spacing = FloplineTokens.Space

@Composable
private fun ColumnScope.playerRowContent(
    top: @Composable () -> Unit,
    player: PlayerInput,
    menu: MutableState<Boolean>,
    equity: PlayerEquity?,
    marker: Color,
    index: Int,
    state: EquityUiState,
    vm: EquityViewModel,
    mode: InputMode,
    lead: Boolean,
) {
    // `top` sits outside the column below, so the folded fade and the secondary-click menu never
    // apply to it.
    top()
    Column(
        Modifier
            .fillMaxWidth()
            .onSecondaryClick { menu.value = true }
            .alpha(if (player.folded) 0.55f else 1f),
    ) {
        // Header: player menu + cards/range toggle (Hold'em only).
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(marker))
            Spacer(Modifier.width(Spacing.sm))
            PlayerMenu(
                index = index, player = player, state = state, vm = vm,
                modifier = Modifier.weight(1f),
                menu = menu,
            )
            // The cards/range toggle appears only for Hold'em; other games always use the mode
            // they are given.
            if (state.game == GameType.HOLDEM) {
                SegmentedControl(
                    options = InputMode.entries.map {
                        stringResource(
                            when (it) {
                                InputMode.CARDS -> Res.string.mode_cards
                                InputMode.RANGE -> Res.string.mode_range
                            }
                        )
                    },
                    selected = mode.ordinal,
                    onSelected = { new: Int -> vm.setMode(index, InputMode.entries[new]) },
                    keys = InputMode.entries.map { "p$index-${it.name.lowercase()}" },
                    minHeight = 32.dp,
                    textStyle = FloplineType.labelMd,
                    modifier = Modifier.widthIn(min = 136.dp, max = 200.dp).width(IntrinsicSize.Max),
                )
            }
        }

        Spacer(Modifier.height(Spacing.sm))

        // Cards or range summary + equity badge side by side.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                if (mode == InputMode.CARDS) {
                    // Games with more than four hole cards use the smaller gap so the cards fit in
                    // the row.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(
                            if (state.game.holeCards > 4) Spacing.xs else Spacing.sm,
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Card height shrinks as the hole-card count grows, from 46dp for Hold'em
                        // down to 29dp for six-card Omaha.
                        val holeHeight = when (state.game) {
                            GameType.HOLDEM -> 46.dp
                            GameType.OMAHA -> 40.dp
                            GameType.OMAHA5 -> 34.dp
                            GameType.OMAHA6 -> 29.dp
                        }
                        player.cards.forEachIndexed { ci, card ->
                            val slot = Slot.Hole(index, ci)
                            CardSlot(
                                card = card,
                                size = holeHeight,
                                selected = state.picker == slot,
                                testTag = "p$index-c$ci",
                            ) { vm.openPicker(slot) }
                        }
                        // The placeholder shows only while every hole slot is empty, and only for
                        // games with at most four hole cards.
                        if (player.cards.all { it == null } && state.game.holeCards <= 4) {
                            val label = stringResource(Res.string.random_hand)
                            val style = FloplineType.monoMd
                            // `remember(label)` resets `fits` to true whenever the label changes,
                            // so a new label gets one visible layout pass before overflow can hide
                            // it.
                            var fits by remember(label) { mutableStateOf(true) }
                            // One word per line; the label stays hidden while it overflows.
                            Text(
                                label.replace(' ', '\n'),
                                style = style,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = label.count { it == ' ' } + 1,
                                autoSize = TextAutoSize.StepBased(
                                    minFontSize = style.fontSize * 0.6f,
                                    maxFontSize = style.fontSize,
                                ),
                                modifier = Modifier.drawWithContent { if (fits) drawContent() },
                                onTextLayout = { fits = !it.hasVisualOverflow },
                            )
                        }
                    }
                } else {
                    RangeSummary(player, marker, Modifier.testTag("p$index-range-edit")) {
                        vm.openRangeEditor(index)
                    }
                    val tagged = !player.tags.isEmptyFor(player.range)
                    if (tagged) {
                        SubrangeEquityLine(
                            stats = subrangeStats(
                                range = player.range,
                                tags = player.tags,
                                breakdown = state.result
                                    ?.takeIf { it.players.size == state.players.size }
                                    ?.ranges?.getOrNull(index),
                            ),
                            names = state.subrangeNames,
                            modifier = Modifier.padding(top = Spacing.sm, end = Spacing.sm)
                                .testTag("p$index-subranges"),
                            showOdds = state.showOdds,
                        )
                    }
                }
                // "Real" means a non-empty range in range mode, or at least one chosen card in
                // cards mode.
                val real = if (mode == InputMode.RANGE) !player.range.isEmpty else player.cards.any { it != null }
                // The outs line needs a live Hold'em hand with real input and fewer than five
                // known board cards.
                val hit = !player.folded && state.game == GameType.HOLDEM && real &&
                    state.knownBoardCount < 5
                // The range class line needs range mode with a non-empty range and 0 to 4 known
                // board cards.
                val splitEligible = mode == InputMode.RANGE && real && state.knownBoardCount in 0..4
                if (hit || splitEligible) {
                    FlowRow(
                        Modifier.padding(top = Spacing.xs),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    ) {
                        if (hit) OutsIndicator(player, state.game, index, state.knownBoardCount, state.showOdds)
                        if (splitEligible) RangeClassLine(
                            distribution = rangeDistribution(player.range, state.knownBoard),
                            current = state.knownBoardCount,
                            uniform = player.range.settled && !state.boardLocked,
                            showOdds = state.showOdds,
                        )
                    }
                }
            }
            Spacer(Modifier.width(Spacing.sm))
            // The weights of 1 and 0.8 give the badge 0.8/1.8, about 44%, of the width left after
            // the spacer.
            EquityBadge(
                equity = equity,
                lead = lead,
                dimmed = state.calculating,
                showOdds = state.showOdds,
                folded = player.folded,
                modifier = Modifier.weight(0.8f),
            )
        }

        // Category-share strip: the top three hand categories, left out for a single exact sample.
        if (!player.folded) {
            // Categories at or below 0.0005 are left out before the three largest are taken, so
            // negligible shares never fill a slot.
            val best = equity?.categories?.withIndex()?.filter { it.value > 0.0005 }
                ?.sortedByDescending { it.value }?.take(3)
                ?.takeIf { state.result?.let { it.method == EquityMethod.EXACT && it.samples == 1L } != true }
            val names = best?.map { categoryName(HandCategory.entries[it.index]) }
            Spacer(Modifier.height(Spacing.md))
            // The `!!` holds because `names` is null only when `best` is null, and then this map
            // never runs.
            val stripText = best?.mapIndexed { i, v -> "${names!![i]} ${formatPercent(v.value, 0)}" }
                ?.joinToString(" · ") ?: ""
            // This Text is laid out even when its string is empty.
            Text(
                stripText,
                style = FloplineType.monoMd,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
