package com.selrefen.pokercalc.ui.components

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.done
import com.selrefen.pokercalc.resources.remove_card
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

// Minimum card cell width for the one-row-per-suit layout; below it each suit
// folds into two rows.
private val MIN_CARD_WIDTH = 36.dp

// Cap on the cell width when each suit is split into two rows.
private val MAX_TWO_ROW_WIDTH = 46.dp

/**
 * Card picker sheet: a rank-by-suit grid. Suits run S/H/D/C top to bottom; within
 * a suit ranks run A..2 left to right. Cards in [used] are faded and inert unless
 * they are [current]. From the keyboard a rank followed by a suit picks a card and
 * Escape dismisses the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardPickerSheet(
    title: String,
    used: Set<Card>,
    current: Card?,
    onPick: (Card) -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Request focus on open so key presses reach the sheet.
    val focus = remember { FocusRequester() }
    // First half of a two-tap pick: the rank buffered until a suit arrives. null
    // when no rank is pending.
    var rankTyped by remember { mutableStateOf<Int?>(null) }
    // requestFocus throws if the requester is not attached yet; the failure is swallowed and the
    // sheet simply opens unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    LedgerSheet(onDismiss) {
        // Rebuilt when the callbacks, current or used change, so the handler never acts on a stale
        // selection.
        val handledKeys =
            remember(onDismiss, current, used, onPick) {
                { event: KeyEvent ->
                    if (event.type != KeyEventType.KeyDown) {
                        // Returning false lets every non-KeyDown event pass through to other
                        // handlers.
                        false
                    } else {
                        // Resolve the key to a rank and/or suit index independently,
                        // so a rank can be buffered first and the suit typed afterward.
                        val ch = event.utf16CodePoint.toChar().lowercaseChar()
                        // Index 0..12 maps 2..A, so 't' gives 8 and 'a' gives 12; suit index runs
                        // c=0, d=1, h=2, s=3, matching the grid's suit numbering. The two
                        // alphabets share no letter, so a key is a rank or a suit, never both.
                        val rank = "23456789tjqka".indexOf(ch).takeIf { it >= 0 }
                        val suit = "cdhs".indexOf(ch).takeIf { it >= 0 }
                        when {
                            // Escape is checked first so it dismisses regardless of any buffered
                            // rank.
                            event.key == Key.Escape -> {
                                onDismiss()
                                true
                            }
                            // Buffer the typed rank, replacing any pending one.
                            rank != null && (rankTyped == null || suit == null) -> {
                                rankTyped = rank
                                true
                            }
                            // A suit typed with no rank buffered falls through to else and is left
                            // unhandled.
                            suit != null && rankTyped != null -> {
                                // The !! is needed because a delegated local var cannot be
                                // smart-cast after the null check.
                                val card = Card.of(rankTyped!!, suit)
                                // The buffer is cleared even when the card is unavailable, so the
                                // next key always starts a fresh rank.
                                rankTyped = null
                                // Same availability rule as the grid: the current card
                                // or any card not in [used].
                                if (card == current || card !in used) onPick(card)
                                true
                            }
                            else -> false
                        }
                    }
                }
            }

        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .exposeTestTags()
                .focusRequester(focus)
                .focusable()
                // Only KeyDown events are handled, so a key release cannot pick twice.
                .onPreviewKeyEvent(handledKeys),
        ) {
            // Remove + Done stay outside the scrolling grid. At a font scale of 1.3
            // or more the title is stacked above the buttons instead of sharing
            // their row.
            val actions: @Composable RowScope.() -> Unit = {
                if (current != null) {
                    FrameAction(
                        stringResource(Res.string.remove_card),
                        onClick = onRemove,
                        modifier = Modifier.testTag("picker-remove"),
                    )
                    // The gap exists only when Remove is shown, so Done sits flush right
                    // otherwise.
                    Spacer(Modifier.width(8.dp))
                }
                FrameAction(
                    stringResource(Res.string.done),
                    onClick = onDismiss,
                    modifier = Modifier.testTag("picker-done"),
                )
            }
            if (LocalDensity.current.fontScale >= 1.3f) {
                Text(title, style = FloplineType.titleMd)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) { actions() }
            } else {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The weighted title takes the leftover width, keeping the buttons at the
                    // row's end.
                    Text(title, modifier = Modifier.weight(1f), style = FloplineType.titleMd)
                    actions()
                }
            }
            Spacer(Modifier.height(8.dp))

            // fill = false lets the grid shrink to its content but never grow past the remaining
            // height, so it scrolls instead of pushing the bottom spacer off screen.
            BoxWithConstraints(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
                val gap = 4.dp
                val suits = listOf(Card.SPADES, Card.HEARTS, Card.DIAMONDS, Card.CLUBS)
                // Prefer each suit on a single row of 13 cells, folding to two rows
                // per suit when that cell would be narrower than MIN_CARD_WIDTH.
                val narrowCell = (maxWidth - gap * 12) / 13
                // Example: at 360dp, (360 - 48) / 13 = 24dp, below 36dp, so two rows. One row
                // needs at least 13 * 36 + 48 = 516dp.
                val twoRows = narrowCell < MIN_CARD_WIDTH
                // One row: cells fill the full width. Two rows: the cell width is
                // capped at MAX_TWO_ROW_WIDTH.
                val cardWidth =
                    if (twoRows) {
                        // The wider half-row holds 7 cards and 6 gaps; at 360dp, (360 - 24) / 7 =
                        // 48dp, capped to 46dp.
                        minOf(MAX_TWO_ROW_WIDTH, (maxWidth - gap * 6) / 7)
                    } else {
                        narrowCell
                    }
                // First row A..8 (7 cards), second 7..2 (6 cards), so the 7-cell row sets the
                // width.
                val rankRows = if (twoRows) listOf(12 downTo 6, 5 downTo 0) else listOf(12 downTo 0)
                // Wider spacing between suits when each suit spans two rows.
                Column(verticalArrangement = Arrangement.spacedBy(if (twoRows) 12.dp else 8.dp)) {
                    suits.forEach { suit ->
                        // One or two rows for this suit, ranks A..2 left-to-right.
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            rankRows.forEach { range ->
                                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                                    range.forEach { rank ->
                                        val card = Card.of(rank, suit)
                                        // A card in [used] is disabled unless it is the
                                        // current card.
                                        val available = card == current || card !in used
                                        // Remember the click lambda per card.
                                        val pick = remember(onPick, card) { { onPick(card) } }
                                        CardSlot(
                                            card = card,
                                            width = cardWidth,
                                            selected = card == current,
                                            enabled = available,
                                            testTag = "pick-$card",
                                            onClick = pick,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Bottom margin kept below the grid even when it scrolls.
            Spacer(Modifier.height(16.dp))
        }
    }
}
