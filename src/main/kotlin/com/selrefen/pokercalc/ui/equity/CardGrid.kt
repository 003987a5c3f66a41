/*
 * Renders a 52-cell card picker in Compose and sends each tap to the view model's toggleCard,
 * together with a flag chosen by a two-option segmented control. Each cell's look is derived from
 * the board, dead cards and players in EquityUiState on every recomposition. The only local state
 * is the saveable toggle, so it survives configuration changes but is not held by the view model.
 * A card-to-player map is built first so each cell can find its holder with one lookup.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.board
import com.selrefen.pokercalc.resources.card_grid_hint
import com.selrefen.pokercalc.resources.card_grid_hint_pointer
import com.selrefen.pokercalc.resources.dead_cards
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.components.SuitIcon
import com.selrefen.pokercalc.ui.components.pointerAwareString
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.fixedSp
import org.jetbrains.compose.resources.stringResource

/**
 * Shorthand for the spacing tokens used by the spacers below.
 */
private val Space = FloplineTokens.Space

/** The 52-card quick-pick: taps go to the board by default, or to the
 *  dead-card list once its toggle flips.
 *  Cards held by a player are faded, not clickable, and carry a 3dp player stripe. */
@Composable
fun CardGrid(
    state: EquityUiState,
    vm: EquityViewModel,
    modifier: Modifier = Modifier,
) {
    // Whether taps target the dead-card list instead of the board.
    var toDead by rememberSaveable { mutableStateOf(false) }
    val c = PokerTheme.colors

    // Maps each card to the index of the player holding it. Only players whose effective mode is
    // CARDS count, so cards listed by players in other modes stay clickable. Empty slots are
    // skipped by filterNotNull, and if two players list the same card, the later index wins
    // because put overwrites.
    val holders = buildMap {
        state.players.forEachIndexed { i, p ->
            if (state.effectiveMode(p) == InputMode.CARDS) p.cards.filterNotNull().forEach { put(it, i) }
        }
    }

    Column(modifier.fillMaxWidth().testTag("card-grid")) {
        // The hint text is chosen by pointerAwareString from two resources, one of them a pointer
        // variant.
        Text(
            text = pointerAwareString(Res.string.card_grid_hint, Res.string.card_grid_hint_pointer),
            color = c.muted,
            style = FloplineType.bodySm,
        )
        Spacer(Modifier.height(Space.xs))
        // Option 0 is the board and option 1 is dead cards; any index other than 1 resets the
        // toggle to the board.
        SegmentedControl(
            options = listOf(stringResource(Res.string.board), stringResource(Res.string.dead_cards)),
            selected = if (toDead) 1 else 0,
            onSelect = { toDead = it == 1 },
            modifier = Modifier.fillMaxWidth(),
            tags = listOf("grid-to-board", "grid-to-dead"),
            height = 28.dp,
            textStyle = FloplineType.labelMd,
        )
        Spacer(Modifier.height(Space.xs))

        // Rows by suit 3 → 0, columns A → 2.
        listOf(Card.SPADES, Card.HEARTS, Card.DIAMONDS, Card.CLUBS).forEach { suit ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // The rank value also indexes the label string below, so rank 12 prints A and rank
                // 0 prints 2.
                for (rank in 12 downTo 0) {
                    val card = Card.of(rank, suit)
                    // If a card is both on the board and dead, it gets both looks: the selected
                    // fill, the fade and the strike.
                    val onBoard = card in state.board
                    val dead = card in state.dead
                    val holder = holders[card]
                    val suitColor = c.suit(suit)
                    // With weight(1f), the 13 cells share the row width equally, and
                    // aspectRatio(0.8f) makes each cell taller than wide: a 40dp-wide cell is 50dp
                    // tall. The 0.35 alpha covers both dead and held cards.
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(0.8f)
                            .padding(vertical = 1.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(if (onBoard) c.selected else c.cardFace)
                            .border(1.dp, if (onBoard) c.selected else c.cardBorder, RoundedCornerShape(3.dp))
                            .then(if (dead || holder != null) Modifier.alpha(0.35f) else Modifier)
                            .then(
                                holder?.let {
                                    // The stripe's top edge sits 3dp above the cell's height, so
                                    // the strip lies along the bottom edge. It is drawn behind the
                                    // content and coloured by the holder's index.
                                    Modifier.drawBehind {
                                        drawRect(
                                            color = c.player(it),
                                            topLeft = Offset(0f, size.height - 3.dp.toPx()),
                                            size = size.copy(height = 3.dp.toPx()),
                                        )
                                    }
                                } ?: Modifier,
                            )
                            .clickable(enabled = holder == null, role = Role.Button) {
                                // The click reads toDead when the tap happens, so flipping the
                                // toggle affects the next tap. Board and dead cards stay enabled;
                                // only held cards are disabled.
                                vm.toggleCard(card, toDead)
                            }
                            .semantics {
                                contentDescription = card.toString()
                                // Accessibility services report a cell as selected when it is on
                                // the board or dead, matching its visual marking.
                                selected = onBoard || dead
                            }
                            .testTag("grid-$card"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // On board cards, the rank letter and suit icon use c.paper against
                            // the c.selected fill; on other cards they use the suit colour.
                            Text(
                                "23456789TJQKA"[rank].toString(),
                                color = if (onBoard) c.paper else suitColor,
                                fontSize = fixedSp(12.dp),
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = fixedSp(13.dp),
                            )
                            SuitIcon(suit, if (onBoard) c.paper else suitColor, Modifier.size(9.dp))
                        }
                        if (dead) {
                            // Diagonal strike marks a dead card.
                            Box(
                                Modifier.matchParentSize().drawBehind {
                                    // matchParentSize lets this overlay cover the whole cell
                                    // without changing its measured size, so the line runs from
                                    // the bottom-left to the top-right corner.
                                    drawLine(
                                        color = c.ink,
                                        start = Offset(0f, size.height),
                                        end = Offset(size.width, 0f),
                                        strokeWidth = 1.dp.toPx(),
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
