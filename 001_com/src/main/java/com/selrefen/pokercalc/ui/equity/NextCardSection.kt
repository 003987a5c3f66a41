/*
 * Renders a Pro-gated panel that shows, for one chosen player, how that player's equity would
 * change after each possible next board card. NextCardSection works out whether the panel is open
 * from the UI state, the inTab flag and the Pro gate. It lets the user pick a player and pairs the
 * outcome list with that player's current equity, then hands both to NextCardGrid (a deck-shaped
 * heat map) or NextCardList (a ranked list). Both views colour each card by equity after the card
 * minus current equity, and a tap passes the card to dealToBoard unless the data is stale. When
 * fresh outcomes are missing, the last good pair is kept in memory and shown dimmed.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.calc.NextCardOutcome
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.hide
import com.selrefen.pokercalc.resources.next_card
import com.selrefen.pokercalc.resources.next_card_hint
import com.selrefen.pokercalc.resources.next_card_hint_pointer
import com.selrefen.pokercalc.resources.next_card_summary
import com.selrefen.pokercalc.resources.next_card_view_grid
import com.selrefen.pokercalc.resources.next_card_view_list
import com.selrefen.pokercalc.resources.show
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.components.SuitIcon
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.components.formatFixed
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.pointerAwareString
import com.selrefen.pokercalc.ui.components.spokenCard
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.pro.ProFrameAction
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.LocalMonoFamily
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.fixedSp
import com.selrefen.pokercalc.ui.theme.heatOnCard
import kotlin.math.abs
import org.jetbrains.compose.resources.stringResource

/**
 * inTab forces the panel open without the stored open flag, but availability and the Pro gate
 * still apply, and it also makes the list the starting view.
 */
@Composable
fun NextCardSection(
    state: EquityUiState,
    vm: EquityViewModel,
    inTab: Boolean = false,
) {
    // The panel only opens when the Pro feature is allowed.
    val pro = LocalProGate.current
    val unlocked = pro.allows(ProFeature.NEXT_CARD)
    // Example: nextCardOpen false, inTab true, available true and unlocked true gives open; with
    // unlocked false the panel stays collapsed even inside the tab.
    val open = (state.nextCardOpen || inTab) && state.nextCardAvailable && unlocked

    LedgerSection(
        title = stringResource(Res.string.next_card),
        collapsed = !open,
        onToggle = {
            if (open && (state.nextCardLoading || state.calculating)) {
                // The spinner appears only while the panel is open and either the next-card
                // outcomes or the main calculation are still running.
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = PokerTheme.colors.ink,
                    strokeWidth = 2.dp,
                )
            }
            // As an allowed tab the panel stays open, so only the inline accordion gets a
            // collapse control.
            if (!(inTab && unlocked)) {
                // The label and the toggle use the effective open value rather than
                // state.nextCardOpen, so a panel that is closed only because it is unavailable
                // still reads as Show.
                val label = stringResource(if (open) Res.string.hide else Res.string.show)
                // The toggle is disabled when next-card data is unavailable, and onAllowed flips
                // the stored flag through the view model.
                ProFrameAction(
                    text = label,
                    feature = ProFeature.NEXT_CARD,
                    tag = "next-card-toggle",
                    enabled = state.nextCardAvailable,
                    onAllowed = { vm.setNextCardOpen(!open) },
                )
            }
        },
    ) {
        // Returning from the content lambda skips the player chips and the views entirely while
        // the panel is collapsed.
        if (!open) return@LedgerSection

        // ── Whose card? (player colour as the identity icon) ──────────────
        // Coerce so a stale selection stays within the player list.
        val selectedPlayer = state.nextCardPlayer.coerceIn(0, state.players.lastIndex)
        // The chips scroll horizontally, so a long player list never squeezes the chips.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip is drawn per player index, with a small square in that player's colour; the
            // highlight follows the coerced index, so it matches the player whose numbers are
            // shown.
            state.players.indices.forEach { index ->
                InkChip(
                    label = {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(PokerTheme.colors.player(index)),
                        )
                        Spacer(Modifier.width(FloplineTokens.Space.sm))
                        Text(text = playerLabel(state, index), style = FloplineType.labelMd)
                    },
                    selected = index == selectedPlayer,
                    onClick = { vm.selectNextCardPlayer(index) },
                )
            }
        }

        // current is non-null only when both the outcome list and the selected player's entry in
        // the main result exist, and it pairs the outcomes with that player's present equity.
        val outcomes = state.nextCards
        val current = outcomes?.let { result ->
            state.result?.players?.getOrNull(selectedPlayer)?.let { result to it.equity }
        }
        // Without a fresh result, keep showing the last good grid dimmed instead of blanking.
        // It is only reused while there is no error and it still covers every player.
        val fresh = remember { mutableStateOf<Pair<List<NextCardOutcome>, Double>?>(null) }
        // The cache is written from SideEffect, so it changes only after a composition that
        // produced a fresh pair has been applied.
        SideEffect { if (current != null) fresh.value = current }
        // The fallback checks the size of the first cached outcome's equity list against the
        // player count. For example, a cached list for 2 players is dropped once a third player
        // exists. An empty cached list has no first element, so it is dropped too and the section
        // shows nothing.
        val shown = current
            ?: fresh.value?.takeIf { state.error == null && it.first.firstOrNull()?.equities?.size == state.players.size }
            ?: return@LedgerSection
        // grid is the list of per-card outcomes, and currentEquity is the selected player's equity
        // before the next card.
        val (grid, currentEquity) = shown
        // stale marks the cached fallback, which dims the views and disables dealing from them.
        val stale = current == null
        // A card counts as improving only if it beats the current equity by more than half a
        // percentage point: with current 0.400, an outcome of 0.404 is not counted and 0.406 is.
        val improving = grid.count { it.equities[selectedPlayer] > currentEquity + 0.005 }

        // Starts as a list in the tab and as a grid inline.
        var asList by rememberSaveable { mutableStateOf(inTab) }

        // A stale fallback is drawn at 60% opacity so it reads as out of date while still keeping
        // its layout.
        Column(modifier = Modifier.alpha(if (stale) 0.6f else 1f)) {
            Spacer(Modifier.height(FloplineTokens.Space.sm))
            val views = listOf(
                stringResource(Res.string.next_card_view_grid),
                stringResource(Res.string.next_card_view_list),
            )
            // Segment 0 is the grid and segment 1 the list; selecting writes the saveable asList
            // flag.
            SegmentedControl(
                options = views,
                selectedIndex = if (asList) 1 else 0,
                onSelect = { asList = it == 1 },
                modifier = Modifier.fillMaxWidth(),
                tags = listOf("next-view-grid", "next-view-list"),
                minHeight = 28.dp,
                textStyle = FloplineType.labelMd,
            )
            // The summary is filled with the player's label, the improving count and the total
            // number of outcome cards, followed by a hint whose wording depends on the pointer
            // type.
            Text(
                text = stringResource(Res.string.next_card_summary, playerLabel(state, selectedPlayer), improving, grid.size) +
                    " · " + pointerAwareString(Res.string.next_card_hint, Res.string.next_card_hint_pointer),
                modifier = Modifier.padding(vertical = FloplineTokens.Space.sm),
                style = FloplineType.monoMd,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Only the list receives showOdds; the grid cells always print equity as a whole
            // percentage.
            if (asList) {
                // Both views ignore taps while stale, so an older dimmed grid cannot deal a card
                // to the board.
                NextCardList(
                    grid = grid,
                    player = selectedPlayer,
                    currentEquity = currentEquity,
                    showOdds = state.showOdds,
                    onSelect = { if (!stale) vm.dealToBoard(it) },
                )
            } else {
                NextCardGrid(
                    grid = grid,
                    player = selectedPlayer,
                    currentEquity = currentEquity,
                    onSelect = { if (!stale) vm.dealToBoard(it) },
                )
            }
        }
    }
}

// Largest next-card grid cell width; the cell height is 1.3× the width.
private val NextCardCellCap = 56.dp

/**
 * Draws all 52 card slots in a 4 by 13 grid, colouring only the cards that have an outcome.
 */
@Composable
private fun NextCardGrid(
    grid: List<com.selrefen.pokercalc.calc.NextCardOutcome>,
    player: Int,
    currentEquity: Double,
    onSelect: (com.selrefen.pokercalc.engine.Card) -> Unit,
) {
    val colors = PokerTheme.colors
    // The map gives constant-time lookups per slot; if two outcomes share a card, the later one
    // wins.
    val lookup = grid.associateBy { it.card }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Deck-shaped grid: one row per suit, highest suit on top, ranks from ace on the left
        // down to two. Cards without an outcome stay blank cells. Cell width = (available − 12
        // gaps)/13, capped; heat colour carries the signal.
        val gap = 2.dp
        // Example: a 360dp width gives (360 − 24) / 13 ≈ 25.8dp cells, while 800dp gives about
        // 59.7dp, which is capped at 56dp.
        val cellWidth = ((maxWidth - gap * 12) / 13).coerceAtMost(NextCardCellCap)
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            for (suit in 3 downTo 0) {            // highest suit first
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(gap)) {
                    for (rank in 12 downTo 0) {   // A K Q J T … 3 2 left → right
                        // Rank counts up from 0 for a two to 12 for an ace, matching the index
                        // into the rank characters below.
                        val card = Card.of(rank, suit)
                        val outcome = lookup[card]
                        // A slot with no outcome becomes a plain, non-clickable block of the same
                        // size, so the grid keeps its deck shape.
                        if (outcome == null) {
                            Box(modifier = Modifier.width(cellWidth).height(cellWidth * 1.3f).background(colors.cellPair))
                        } else {
                            val equity = outcome.equities[player]
                            val spoken = spokenCard(card)
                            // The background comes from the equity change for this card, not from
                            // the raw equity. clearAndSetSemantics replaces the child texts with
                            // one spoken description and a click action that reports it was
                            // handled.
                            val cellModifier = Modifier
                                .width(cellWidth)
                                .height(cellWidth * 1.3f)
                                .background(heatOnCard(colors, equity - currentEquity))
                                .clickable { onSelect(card) }
                                .clearAndSetSemantics {
                                    contentDescription = "$spoken, ${formatPercent(equity, 0)}"
                                    onClick { onSelect(card); true }
                                }
                                .testTag("next-$card")
                            Box(modifier = cellModifier, contentAlignment = Alignment.Center) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The rank character is taken by index: rank 0 gives 2, 8
                                        // gives T and 12 gives A.
                                        Text(
                                            text = "23456789TJQKA"[rank].toString(),
                                            color = colors.suit(suit),
                                            fontWeight = FontWeight.SemiBold,
                                            fontSize = fixedSp(cellWidth * 0.40f),
                                            lineHeight = fixedSp(cellWidth * 0.45f),
                                        )
                                        // Text and icon sizes are fractions of cellWidth so they
                                        // scale with the cell; at the 56dp cap the rank uses 0.40
                                        // × 56 = 22.4.
                                        SuitIcon(suit, colors.suit(suit), Modifier.size(cellWidth * 0.28f))
                                    }
                                    Spacer(Modifier.height(1.dp))
                                    // Equity is printed as a percentage with no decimals, so 0.634
                                    // is formatted from 63.4.
                                    Text(
                                        text = formatFixed(equity * 100, 0),
                                        color = colors.cardInk,
                                        fontFamily = LocalMonoFamily.current,
                                        fontSize = fixedSp(cellWidth * 0.30f),
                                        lineHeight = fixedSp(cellWidth * 0.36f),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lists every outcome card as a row, ranked from best to worst equity for the given player.
 */
@Composable
private fun NextCardList(
    grid: List<com.selrefen.pokercalc.calc.NextCardOutcome>,
    player: Int,
    currentEquity: Double,
    showOdds: Boolean,
    onSelect: (com.selrefen.pokercalc.engine.Card) -> Unit,
) {
    val colors = PokerTheme.colors
    // Best card for the player first; re-sorted only when the outcomes or the player change.
    val sorted = remember(grid, player) {
        // The descending sort is stable, so cards with equal equity keep their order from grid.
        grid.sortedByDescending { it.equities[player] }
    }
    Column(modifier = Modifier.fillMaxWidth().testTag("next-list")) {
        // idx + 1 gives the 1-based place shown at the left of each row.
        sorted.forEachIndexed { idx, outcome ->
            val card = outcome.card
            val equity = outcome.equities[player]
            // delta drives both the swatch colour and the signed change printed at the end of the
            // row.
            val delta = equity - currentEquity
            val spoken = spokenCard(card)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 28.dp)
                    .clickable { onSelect(card) }
                    .clearAndSetSemantics {
                        contentDescription = "$spoken, ${formatPercent(equity, 0)}"
                        onClick { onSelect(card); true }
                    }
                    .testTag("next-row-$card"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The minimum width and end alignment keep one- and two-digit places in a
                // right-aligned column.
                Text(
                    text = "${idx + 1}",
                    color = colors.muted,
                    style = FloplineType.monoSm,
                    modifier = Modifier.widthIn(min = 24.dp),
                    textAlign = TextAlign.End,
                )
                Spacer(Modifier.width(FloplineTokens.Space.sm))
                // The card itself: rank and suit icon in the suit colour on a heat-coloured swatch.
                Box(
                    modifier = Modifier
                        .size(width = 26.dp, height = 22.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(heatOnCard(colors, delta)),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "23456789TJQKA"[card.rank].toString(),
                            color = colors.suit(card.suit),
                            fontWeight = FontWeight.SemiBold,
                            fontSize = fixedSp(12.dp),
                        )
                        SuitIcon(card.suit, colors.suit(card.suit), Modifier.size(9.dp))
                    }
                }
                Spacer(Modifier.width(FloplineTokens.Space.sm))
                // Equity bar: the fill shows the equity after this card, the notch marks the
                // current equity.
                Box(
                    modifier = Modifier.weight(1f).height(4.dp).background(colors.hairline),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill width is the post-card equity clamped to 0..1, so a value slightly
                    // out of range cannot overflow the bar.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(equity.toFloat().coerceIn(0f, 1f))
                            .background(colors.player(player)),
                    )
                    // This invisible box spans the current-equity fraction, and the notch sits at
                    // its right end. On a 200dp bar with current equity 0.4, the notch lands at
                    // 80dp. The 0.005 floor keeps the box non-empty when equity is zero.
                    Box(
                        modifier = Modifier.fillMaxWidth(currentEquity.toFloat().coerceIn(0.005f, 1f)).fillMaxHeight(),
                    ) {
                        Box(
                            modifier = Modifier.align(Alignment.CenterEnd).width(1.dp).height(10.dp).background(colors.ink),
                        )
                    }
                }
                Spacer(Modifier.width(FloplineTokens.Space.sm))
                // formatEquity chooses between a percentage and odds according to the showOdds
                // setting.
                Text(
                    text = formatEquity(equity, showOdds),
                    style = FloplineType.monoMd,
                    modifier = Modifier.widthIn(min = 56.dp),
                    textAlign = TextAlign.End,
                )
                // The sign is chosen separately and the magnitude is formatted to one decimal;
                // delta −0.031 is shown as a minus sign followed by 3.1, using the typographic
                // minus.
                Text(
                    text = (if (delta >= 0) "+" else "−") + formatFixed(abs(delta) * 100, 1),
                    style = FloplineType.monoSm,
                    color = when {
                        // Changes under half a point are muted. Exactly +0.005 falls through to
                        // ink but keeps normal weight, because bold needs delta above 0.005. Every
                        // negative change is muted.
                        abs(delta) < 0.005 -> colors.muted
                        delta > 0 -> colors.ink
                        else -> colors.muted
                    },
                    fontWeight = if (delta > 0.005) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.widthIn(min = 48.dp),
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}
