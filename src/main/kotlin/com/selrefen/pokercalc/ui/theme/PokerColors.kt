/*
 * Wraps a ColorTokens set and a dark flag into the app's palette, where most properties forward
 * straight to a token and the functions choose or blend tokens. Grid cells get their fill from
 * weighted, which blends from the cell token toward the hand-kind colour, and onWeighted passes
 * that fill to textOn to pick readable text. The dark flag swaps which of ink and paper serves as
 * dark text and sets the blend ranges. The players, buckets, subranges and steps lists are built
 * once from the tokens at construction.
 */
package com.selrefen.pokercalc.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

@Immutable
class PokerColors internal constructor(
    val tokens: ColorTokens,
    val dark: Boolean,
) {
    val paper: Color get() = tokens.paper
    val panel: Color get() = tokens.panel
    val ink: Color get() = tokens.ink
    val muted: Color get() = tokens.muted
    val rule: Color get() = tokens.rule

    val cell: Color get() = tokens.cell
    val cellPair: Color get() = tokens.cellPair

    val cardFace: Color get() = tokens.cardFace
    val cardBorder: Color get() = tokens.cardBorder
    val cardInk: Color get() = tokens.cardInk

    val slotBorder: Color get() = tokens.rule
    val highlight: Color get() = tokens.focus
    val focus: Color get() = tokens.focus

    val primary: Color get() = tokens.primary
    val onPrimary: Color get() = tokens.onPrimary
    val selected: Color get() = tokens.selected
    val onSelected: Color get() = tokens.onSelected

    val accent: Color get() = tokens.accent
    val onAccent: Color get() = tokens.onAccent
    val hairline: Color get() = tokens.hairline
    val tonal: Color get() = tokens.tonal
    val field: Color get() = tokens.field

    val positive: Color get() = tokens.positive
    val negative: Color get() = tokens.negative
    val heatUp: Color get() = tokens.heatUp
    val heatDown: Color get() = tokens.heatDown

    /**
     * In dark mode the first four steps (indices 0 to 3) take ink for text, while every other
     * step, and every step in light mode, takes onAccent.
     */
    fun onStep(index: Int): Color = if (dark && index < 4) tokens.ink else tokens.onAccent

    /**
     * Suits 0 to 2 map to clubs, diamonds and hearts, and any other value falls to spades.
     */
    fun suit(suit: Int): Color = when (suit) {
        0 -> tokens.suitClubs
        1 -> tokens.suitDiamonds
        2 -> tokens.suitHearts
        else -> tokens.suitSpades
    }

    /**
     * The index wraps over the ten player colours, so index 12 gives player3.
     */
    fun player(index: Int): Color = players[index % players.size]

    fun hand(kind: HandKind): Color = when (kind) {
        HandKind.SUITED -> tokens.handSuited
        HandKind.PAIR -> tokens.handPair
        HandKind.OFFSUIT -> tokens.handOffsuit
    }

    /** Grid cell fill: contrast into pale (light) / into dimmer (dark). */
    fun weighted(weight: Double, kind: HandKind): Color {
        if (weight >= 1.0) return hand(kind)
        val w = weight.coerceIn(0.0, 1.0)
        // Below full weight the blend fraction runs from 0.35 to 0.75 in light mode and from 0.20
        // to 0.45 in dark mode, so a partial cell never reaches the pure hand colour; for example,
        // weight 0.5 gives 0.55 in light mode and 0.325 in dark mode.
        val t = if (dark) 0.20 + 0.25 * w else 0.35 + 0.40 * w
        return lerp(tokens.cell, hand(kind), t.toFloat())
    }

    /** Readable text on a [weighted] cell. */
    fun onWeighted(weight: Double, kind: HandKind): Color = textOn(weighted(weight, kind))

    /** Deactivated hand colour. */
    fun unlit(base: Color): Color = lerp(base, tokens.ink, if (dark) 0.10f else 0.12f)

    /** Readable text colour on [background]. */
    fun textOn(background: Color): Color {
        val darkText = if (dark) tokens.paper else tokens.ink
        val lightText = if (dark) tokens.ink else tokens.paper
        val l = background.luminance()
        // Each candidate's contrast ratio is taken against the background, and a tie goes to
        // darkText.
        val withDark = (l + 0.05) / (darkText.luminance() + 0.05)
        val withLight = (lightText.luminance() + 0.05) / (l + 0.05)
        return if (withDark >= withLight) darkText else lightText
    }

    val players = listOf(
        tokens.player1, tokens.player2, tokens.player3, tokens.player4, tokens.player5,
        tokens.player6, tokens.player7, tokens.player8, tokens.player9, tokens.player10,
    )

    val buckets = listOf(tokens.bucket1, tokens.bucket2, tokens.bucket3, tokens.bucket4)
    val subranges = listOf(tokens.subrangeRaise, tokens.subrangeCall, tokens.subrangeBluff)
    val steps = listOf(
        tokens.step0, tokens.step1, tokens.step2, tokens.step3, tokens.step4, tokens.step5,
        tokens.step6, tokens.step7, tokens.step8, tokens.step9, tokens.step10,
    )
}
