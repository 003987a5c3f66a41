/*
 * Turns engine cards and hand classes into localized spoken text by looking up rank and suit names
 * by index in two lists. spokenCard and spokenHand resolve resources on every call.
 * rememberHandNamer resolves all rank names and both hand templates once, then returns a
 * formatting closure. A rank index outside 0..12 or a suit index outside 0..3 throws on list
 * access.
 */
package com.selrefen.pokercalc.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.card_spoken
import com.selrefen.pokercalc.resources.hand_offsuit
import com.selrefen.pokercalc.resources.hand_suited
import com.selrefen.pokercalc.resources.rank_2
import com.selrefen.pokercalc.resources.rank_3
import com.selrefen.pokercalc.resources.rank_4
import com.selrefen.pokercalc.resources.rank_5
import com.selrefen.pokercalc.resources.rank_6
import com.selrefen.pokercalc.resources.rank_7
import com.selrefen.pokercalc.resources.rank_8
import com.selrefen.pokercalc.resources.rank_9
import com.selrefen.pokercalc.resources.rank_T
import com.selrefen.pokercalc.resources.rank_J
import com.selrefen.pokercalc.resources.rank_Q
import com.selrefen.pokercalc.resources.rank_K
import com.selrefen.pokercalc.resources.rank_A
import com.selrefen.pokercalc.resources.suit_c
import com.selrefen.pokercalc.resources.suit_d
import com.selrefen.pokercalc.resources.suit_h
import com.selrefen.pokercalc.resources.suit_s
import org.jetbrains.compose.resources.stringResource

// Rank names indexed by rank (2 through A), built once.
private val RANKS = listOf(Res.string.rank_2, Res.string.rank_3, Res.string.rank_4,
    Res.string.rank_5, Res.string.rank_6, Res.string.rank_7, Res.string.rank_8,
    Res.string.rank_9, Res.string.rank_T, Res.string.rank_J, Res.string.rank_Q,
    Res.string.rank_K, Res.string.rank_A)

/**
 * Suit names are indexed by card.suit, in the order c, d, h, s.
 */
private val SUITS = listOf(Res.string.suit_c, Res.string.suit_d, Res.string.suit_h, Res.string.suit_s)

@Composable
fun spokenCard(card: Card): String =
    stringResource(Res.string.card_spoken, stringResource(RANKS[card.rank]), stringResource(SUITS[card.suit]))

@Composable
fun spokenHand(hand: HandClass): String {
    val high = stringResource(RANKS[hand.highRank])
    val low = stringResource(RANKS[hand.lowRank])
    return when {
        // Pairs bypass both templates and repeat the rank name around a hyphen.
        hand.isPair -> "$high-$low"
        hand.suited -> stringResource(Res.string.hand_suited, high, low)
        else -> stringResource(Res.string.hand_offsuit, high, low)
    }
}

/**
 * Resolves the localized templates and rank names once per composition and returns
 * a function that formats any hand without resolving resources again.
 */
@Composable
fun rememberHandNamer(): (HandClass) -> String {
    val ranks = RANKS.map { stringResource(it) }
    // The templates are filled with literal "{0}" and "{1}" markers so that the closure can
    // substitute rank names later without resolving resources.
    val suited = stringResource(Res.string.hand_suited, "{0}", "{1}")
    val offsuit = stringResource(Res.string.hand_offsuit, "{0}", "{1}")
    // Keyed on the resolved strings, so a locale change rebuilds the closure, while unchanged
    // strings keep the same lambda across recompositions.
    return remember(ranks, suited, offsuit) {
        { hand ->
            val high = ranks[hand.highRank]
            val low = ranks[hand.lowRank]
            when {
                hand.isPair -> "$high-$low"
                // The high rank goes into {0} and the low rank into {1}, for example highRank 12
                // and lowRank 11 fill the suited template with the rank_A and rank_K names.
                hand.suited -> suited.replace("{0}", high).replace("{1}", low)
                else -> offsuit.replace("{0}", high).replace("{1}", low)
            }
        }
    }
}
