/*
 * Renders a collapsible next-card panel that shows, for one chosen player, what their equity would
 * be if each card in the outcome list came next, colored by how far it moves from their current
 * equity. NextCardSection reads everything from EquityUiState and sends the toggle, player choice
 * and card taps back to EquityViewModel. It hands the outcomes, a clamped player index and the
 * current equity to NextCardGrid. The grid lays out four suit rows of thirteen ranks sized to the
 * available width, and tapping a cell deals that card.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.font.FontWeight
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
import com.selrefen.pokercalc.resources.show
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.SuitIcon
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
import org.jetbrains.compose.resources.stringResource

/**
 * Next-card section: for one spotlighted player, shows how each remaining card would
 * change their equity, as a 13×4 heat grid. Content is shown only when the section is
 * toggled open and the Pro gate allows [ProFeature.NEXT_CARD].
 */
@Composable
fun NextCardSection(state: EquityUiState, vm: EquityViewModel, inTab: Boolean = false) {
    val unlocked = LocalProGate.current.allows(ProFeature.NEXT_CARD)
    // Both the stored toggle and the gate must agree, so a locked user whose state still says open
    // sees only the header.
    val open = state.nextCardOpen && unlocked
    LedgerSection(
        stringResource(Res.string.next_card),
        actions = {
            if (open && (state.nextCardLoading || state.calculating)) {
                // The spinner shows only while the panel is open and either the next-card run or
                // the main calculation is in progress.
                CircularProgressIndicator(Modifier.size(14.dp), color = PokerTheme.colors.ink, strokeWidth = 2.dp)
            }
            // As an allowed tab the panel stays open once shown, so only the inline accordion gets
            // a collapse control.
            if (!(inTab && unlocked && open)) {
                // The toggle flips the effective open value rather than state.nextCardOpen, so
                // tapping it while locked requests open (true).
                ProFrameAction(
                    stringResource(if (open) Res.string.hide else Res.string.show),
                    ProFeature.NEXT_CARD,
                    "next-card-toggle",
                ) { vm.setNextCardOpen(!open) }
            }
        },
    ) {
        // Returning from the content lambda leaves the section header and actions in place with an
        // empty body.
        if (!open) return@LedgerSection
        // Clamps a stale stored index into the player range; for example, index 3 with two players
        // becomes 1, so chips, summary and grid all use a valid player.
        val spot = state.nextCardPlayer.coerceIn(0, state.players.lastIndex)

        // Single-select spotlight chips, one per player.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
        ) {
            // Selection compares against the clamped spot, not the raw nextCardPlayer, so exactly
            // one chip appears selected even when the stored index is out of range.
            state.players.indices.forEach { p ->
                InkChip(p == spot, onClick = { vm.selectNextCardPlayer(p) }) {
                    Box(Modifier.size(8.dp).background(PokerTheme.colors.player(p)))
                    Spacer(Modifier.width(FloplineTokens.Space.sm))
                    Text(playerLabel(state, p), style = FloplineType.labelMd)
                }
            }
        }
        val outcomes = state.nextCards
        // This is null when there is no result yet or the result has no entry at spot, and in that
        // case both the summary and the grid are skipped.
        val now = state.result?.players?.getOrNull(spot)?.equity
        if (outcomes != null && now != null) {
            // Cards that would raise the spotlighted player's equity by more than half a point.
            val better = outcomes.count { it.equities[spot] > now + 0.005 }
            // With now at 0.40, a card giving 0.41 counts toward better and one giving 0.403 does
            // not. The summary fills in the player label, that count and the total number of
            // outcomes, then appends the hint chosen by pointerAwareString.
            Text(
                stringResource(Res.string.next_card_summary, playerLabel(state, spot), better, outcomes.size) +
                    " · " +
                    pointerAwareString(Res.string.next_card_hint, Res.string.next_card_hint_pointer),
                Modifier.padding(vertical = FloplineTokens.Space.sm),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = FloplineType.monoMd,
            )
            // The grid reads every outcome's equities at index spot, so each equities list must be
            // long enough to cover that index.
            NextCardGrid(outcomes, spot, now, onDeal = vm::dealToBoard)
        }
    }
}

@Composable
private fun NextCardGrid(
    outcomes: List<NextCardOutcome>,
    player: Int,
    now: Double,
    onDeal: (Card) -> Unit,
) {
    val colors = PokerTheme.colors
    // Each cell looks its card up here; if two outcomes share a card, associateBy keeps the last
    // one.
    val byCard = outcomes.associateBy { it.card }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = 2.dp
        // Thirteen cells plus twelve 2dp gaps fill the width, capped at 56dp. At 360dp this gives
        // (360 − 24) / 13 ≈ 25.8dp; at 800dp the result of ≈ 59.7dp is capped to 56dp.
        val cell = ((maxWidth - gap * 12) / 13).coerceAtMost(56.dp)
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            // Suit rows are always drawn in this fixed order, independent of the order of the
            // outcomes.
            for (suit in listOf(Card.SPADES, Card.HEARTS, Card.DIAMONDS, Card.CLUBS)) {
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    // Ranks run from 12 down to 0, which puts the ace on the left; the rank also
                    // indexes the label string, where 12 maps to 'A' and 0 maps to '2'.
                    for (rank in 12 downTo 0) {
                        val card = Card.of(rank, suit)
                        val o = byCard[card]
                        if (o == null) {
                            // A card with no outcome still gets a blank cell of the same size,
                            // which keeps every column aligned across the suit rows.
                            Box(Modifier.width(cell).height(cell * 1.3f).background(colors.cellPair))
                        } else {
                            // The heat color comes from the difference value − now, so an
                            // unchanged equity and a large swing in either direction get different
                            // shades.
                            val value = o.equities[player]
                            val spoken = spokenCard(card)
                            // clearAndSetSemantics collapses the rank, suit and number into one
                            // accessibility node with one description, and its onClick deals the
                            // same card as the tap.
                            Box(
                                Modifier
                                    .width(cell)
                                    .height(cell * 1.3f)
                                    .background(heatOnCard(colors, value - now))
                                    .clickable { onDeal(card) }
                                    .clearAndSetSemantics {
                                        contentDescription = "$spoken, ${formatPercent(value, 0)}"
                                        onClick {
                                            onDeal(card)
                                            // Returning true tells the accessibility framework the
                                            // click was handled.
                                            true
                                        }
                                    }
                                    .testTag("next-${card}"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Text and icon sizes are fractions of the cell size
                                        // passed through fixedSp, so the card face scales with the
                                        // grid width.
                                        Text(
                                            "23456789TJQKA"[rank].toString(),
                                            color = colors.suit(suit),
                                            fontSize = fixedSp(cell * 0.40f),
                                            fontWeight = FontWeight.SemiBold,
                                            lineHeight = fixedSp(cell * 0.45f),
                                        )
                                        SuitIcon(suit, colors.suit(suit), Modifier.size(cell * 0.28f))
                                    }
                                    Spacer(Modifier.height(1.dp))
                                    // Shows the player's equity for this card as value × 100 with
                                    // no decimal places, next to the rank and suit.
                                    Text(
                                        formatFixed(value * 100, 0),
                                        color = colors.cardInk,
                                        fontFamily = LocalMonoFamily.current,
                                        fontSize = fixedSp(cell * 0.30f),
                                        lineHeight = fixedSp(cell * 0.36f),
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
