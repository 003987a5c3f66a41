/*
 * Renders one player's row in the equity ledger as a Compose composable. It reads what to show
 * from EquityUiState and passes user actions (mode switch, card-slot taps, range editing) to
 * EquityViewModel. The row's only local state is the menu-expanded flag. The body depends on
 * InputMode: cards mode shows hole-card slots sized by game type, and range mode shows a range
 * summary with optional subrange equities. Hits and board breakdown appear below when the state
 * reports them available, the equity badge sits at the right, and up to three hand categories
 * close the row.
 */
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

/**
 * Shorthand for the shared spacing scale used for every gap in the row.
 */
private val Spacing = FloplineTokens.Space

/** One seat in the ledger: marker, name menu, input mode, hole cards or range, hits and equity. */
@Composable
private fun ColumnScope.PlayerRow(player: PlayerInput, equity: PlayerEquity?, mode: InputMode, weight: Float, index: Int, marker: Color, lead: Boolean, state: EquityUiState, vm: EquityViewModel, top: @Composable () -> Unit) {
    // Shared with PlayerMenu, so a secondary click anywhere on the body opens the same name menu;
    // remember keeps it only while this row stays in composition.
    val expanded = remember { mutableStateOf(false) }
    LedgerSection {
        // Caller-supplied content drawn inside the section, above the player body.
        top()
        // The whole body listens for secondary clicks; a folded player is drawn at 55% opacity but
        // still receives input.
        Column(
            Modifier.fillMaxWidth().onSecondaryClick { expanded.value = true }.alpha(if (player.folded) 0.55f else 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { Row(verticalAlignment = Alignment.CenterVertically) {
            // Player colour marker.
            Box(Modifier.size(10.dp).background(marker))
            Spacer(Modifier.width(Spacing.sm))
            // weight(1f) gives the menu the leftover width, pushing the mode control to the right
            // edge.
            PlayerMenu(index, player, state, vm, Modifier.weight(1f), expanded = expanded)
            // The cards/range switch appears only in hold'em; other games show no control, but the
            // mode passed in still picks the body below.
            if (state.game == GameType.HOLDEM) {
                // One tag per entry in entries order, e.g. player 0 in CARDS gets "p0-cards", so
                // each segment lines up with its label.
                val modeTags = InputMode.entries.map { "p$index-${it.name.lowercase()}" }
                // Labels, selectedIndex and onSelect all go through InputMode ordinals, and any
                // entry other than CARDS gets the range label.
                SegmentedControl(
                    labels = InputMode.entries.map { stringResource(if (it == InputMode.CARDS) Res.string.mode_cards else Res.string.mode_range) },
                    selectedIndex = mode.ordinal,
                    onSelect = { vm.setPlayerMode(index, InputMode.entries[it]) },
                    modifier = Modifier
                        .widthIn(min = 136.dp, max = 200.dp)
                        .width(IntrinsicSize.Max),
                    itemTestTags = modeTags,
                    height = 32.dp,
                    itemTextStyle = FloplineType.labelMd,
                )
            }
        }
            Spacer(Modifier.height(Spacing.sm))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    if (mode == InputMode.CARDS) {
                        // Uses tighter spacing when more than four hole cards must share the row.
                        Row(horizontalArrangement = Arrangement.spacedBy(if (state.game.holeCards > 4) Spacing.xs else Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                            player.cards.forEachIndexed { i, c ->
                                val slot = Slot.Hole(index, i)
                                // Width shrinks as the card count grows, from 46 dp in hold'em to
                                // 29 dp in six-card Omaha; the when covers every GameType, so a
                                // new game type needs a width here.
                                val holeWidth = when (state.game) {
                                    GameType.HOLDEM -> 46; GameType.OMAHA -> 40; GameType.OMAHA5 -> 34; GameType.OMAHA6 -> 29
                                }.dp
                                // A slot is highlighted when the picker's open slot equals
                                // Slot.Hole(index, i), and a tap opens the picker for exactly that
                                // seat and position.
                                CardSlot(c, width = holeWidth, selected = state.picker == slot, testId = "p$index-c$i", onClick = { vm.openPicker(slot) })
                            }
                            // The random-hand hint shows only while every hole card is empty and
                            // the game has at most four hole cards.
                            if (player.cards.all { it == null } && state.game.holeCards <= 4) {
                                val label = stringResource(Res.string.random_hand)
                                val style = FloplineType.monoMd
                                // Hidden while the shrunk label still overflows its slot.
                                var fits by remember(label) { mutableStateOf(true) }
                                // Each space becomes a line break and maxLines equals the word
                                // count, so a three-word label gets three lines; autoSize steps
                                // the font down to 60% of the style size before overflow is
                                // reported.
                                Text(
                                    text = label.replace(' ', '\n'), style = style,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    autoSize = TextAutoSize.StepBased(
                                        maxFontSize = style.fontSize,
                                        minFontSize = style.fontSize * 0.6f,
                                    ),
                                    maxLines = label.count { it == ' ' } + 1,
                                    onTextLayout = { fits = !it.hasVisualOverflow },
                                    modifier = Modifier.drawWithContent {
                                        // Only drawing is skipped, not layout, so the next layout
                                        // can still report a fit and set fits back to true.
                                        if (fits) drawContent()
                                    },
                                )
                            }
                        }
                    } else {
                        // Tapping the summary opens the range editor for this seat.
                        RangeSummary(player, marker, Modifier.testTag("p$index-range-edit"), onClick = { vm.openRangeEditor(index) })
                        // Subrange equities appear only when the player's tags apply to the
                        // current range.
                        if (!player.tags.isEmptyFor(player.range)) {
                            // The per-seat breakdown is used only when the result has as many
                            // players as the current state, so indices still match after a seat is
                            // added or removed; otherwise null is passed.
                            val breakdown = state.result?.takeIf { it.players.size == state.players.size }?.ranges?.getOrNull(index)
                            SubrangeEquityLine(
                                subrangeStats(player.range, player.tags, breakdown),
                                state.subrangeNames,
                                Modifier.padding(top = Spacing.sm, end = Spacing.sm).testTag("p$index-subranges"),
                                showOdds = state.showOdds,
                            )
                        }
                    }
                    // Current hits and, in range mode, the board breakdown.
                    val showHits = !player.folded && state.hitsAvailable(player)
                    // The board breakdown is range-mode only and, unlike hits, is not hidden for
                    // folded players.
                    val showBreakdown = mode == InputMode.RANGE && state.boardAnalysisAvailable(player)
                    if (showHits || showBreakdown) {
                        FlowRow(
                            modifier = Modifier.padding(top = Spacing.xs),
                            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                        ) {
                            if (showHits) {
                                // Tells HitRow whether the breakdown shares this flow row.
                                HitRow(state, vm, index = index, reserveLabelLines = showBreakdown)
                            }
                            if (showBreakdown) {
                                RangeBreakdown(state)
                                // Board features are drawn for this seat's index right after the
                                // shared range breakdown.
                                BoardFeatures(state, index)
                            }
                        }
                    }
                }
                Spacer(Modifier.width(Spacing.sm))
                // weight 0.8 with fill = false caps the badge's share but lets it shrink to its
                // content; it is dimmed while a calculation runs.
                EquityBadge(equity, lead, Modifier.weight(0.8f, fill = false), showOdds = state.showOdds, dimmed = state.calculating, folded = player.folded)
            }
            // Top hand categories; hidden for an exact result with a single sample.
            if (equity != null && !player.folded) {
                // Shares under 0.005 are dropped because they would print as 0% at zero decimals.
                // withIndex keeps each share's position, which is read as the HandCategory ordinal
                // below.
                val top = equity.categories.withIndex().filter { it.value >= 0.005 }.sortedByDescending { it.value }.take(3)
                // When every share is below the cutoff, no category line or spacer is drawn.
                if (top.isNotEmpty()) {
                    // A missing result counts as not terminal, so categories are still listed
                    // before any result arrives.
                    val riverTerminal = state.result?.let { it.method == EquityMethod.EXACT && it.samples == 1L } == true
                    if (!riverTerminal) {
                        // Relies on categories being ordered like HandCategory.entries, since the
                        // kept index is used directly as an entry position.
                        val catLabels = top.map { categoryName(HandCategory.entries[it.index]) }
                        Spacer(Modifier.height(Spacing.md))
                        // Example: shares [0.50, 0.30, 0.004, 0.20] keep indices 0, 1 and 3 and
                        // print three labels with 50%, 30% and 20% joined by " · ", cut with an
                        // ellipsis on one line.
                        Text(
                            text = top.mapIndexed { i, e -> "${catLabels[i]} ${formatPercent(e.value, 0)}" }.joinToString(" · "),
                            style = FloplineType.monoMd, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
