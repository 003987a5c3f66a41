package com.selrefen.pokercalc.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Semantic color access over a [ColorTokens] set.
 *
 * A surface says what its color *means* (`cell`, `accent`, `selected`), and the
 * whole look changes by swapping the token set underneath.
 */
@Immutable
class PokerColors internal constructor(
    val tokens: ColorTokens,
    val dark: Boolean,
) {
    // Surfaces
    val paper get() = tokens.paper
    val panel get() = tokens.panel
    val ink get() = tokens.ink
    val muted get() = tokens.muted
    val rule get() = tokens.rule

    // Grid / cells / cards
    val cell get() = tokens.cell
    val cellPair get() = tokens.cellPair
    val cardFace get() = tokens.cardFace
    val cardBorder get() = tokens.cardBorder
    val cardInk get() = tokens.cardInk
    /**
     * Slot borders share the rule token, so changing rule restyles both.
     */
    val slotBorder get() = tokens.rule
    /**
     * Highlight and focus read the same token.
     */
    val highlight get() = tokens.focus

    // Semantic
    val primary get() = tokens.primary
    val onPrimary get() = tokens.onPrimary
    val selected get() = tokens.selected
    val onSelected get() = tokens.onSelected
    val accent get() = tokens.accent
    val onAccent get() = tokens.onAccent
    val hairline get() = tokens.hairline
    val positive get() = tokens.positive
    val negative get() = tokens.negative
    val focus get() = tokens.focus
    val heatUp get() = tokens.heatUp
    val heatDown get() = tokens.heatDown

    // Collections
    /** Ten player seat colors (seats 1–10). */
    val players = listOf(
        tokens.player1, tokens.player2, tokens.player3, tokens.player4, tokens.player5,
        tokens.player6, tokens.player7, tokens.player8, tokens.player9, tokens.player10,
    )

    /** The four bucket colors. */
    val buckets = listOf(tokens.bucket1, tokens.bucket2, tokens.bucket3, tokens.bucket4)

    /** Raise / call / bluff sub-range colors. */
    val subranges = listOf(tokens.subrangeRaise, tokens.subrangeCall, tokens.subrangeBluff)

    /** The eleven gradient steps. */
    val steps = listOf(
        tokens.step0, tokens.step1, tokens.step2, tokens.step3, tokens.step4, tokens.step5,
        tokens.step6, tokens.step7, tokens.step8, tokens.step9, tokens.step10,
    )

    /** Label color over a step: ink for the first four steps in dark mode, onAccent otherwise. */
    fun onStep(index: Int): Color = if (dark && index < 4) tokens.ink else tokens.onAccent

    /** Suit color by index (0 club · 1 diamond · 2 heart · 3 spade). */
    fun suit(suit: Int): Color = when (suit) {
        // Any index other than 0, 1 or 2 falls through to spades.
        0 -> tokens.suitClubs
        1 -> tokens.suitDiamonds
        2 -> tokens.suitHearts
        else -> tokens.suitSpades
    }

    /** Player color for a seat, wrapping past ten seats. */
    fun player(index: Int): Color = players[index % players.size]

    /**
     * Cell color for a combo that is reached only some of the time: a weight of 1
     * or more is full ink; below that the cell is blended toward ink by weight.
     */
    fun weighted(weight: Double): Color {
        // Full weight skips the blend, so only weights of 1 or more reach pure ink.
        if (weight >= 1.0) return tokens.ink
        // Negative weights clamp to 0, giving the lightest blend.
        val amount = weight.coerceIn(0.0, 1.0)
        // Blend fraction toward ink grows with weight; dark and light use different ranges.
        val step = if (dark) 0.15 + 0.20 * amount else 0.20 + 0.25 * amount
        // The blend starts at 0.15 or 0.20 even at weight 0, so a zero-weight cell is still tinted
        // toward ink.
        return androidx.compose.ui.graphics.lerp(tokens.cell, tokens.ink, step.toFloat())
    }

    /** Legible label over [weighted] — a full-weight cell flips its text to paper. */
    fun onWeighted(weight: Double): Color = if (weight >= 1.0) tokens.paper else tokens.ink
}
