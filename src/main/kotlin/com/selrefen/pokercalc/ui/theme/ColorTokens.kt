package com.selrefen.pokercalc.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The complete set of colour roles for one palette.
 */
@Immutable
class ColorTokens(
    // Neutrals.
    val paper: Color,
    val panel: Color,
    val panelSunken: Color,
    val panelRaised: Color,
    val panelHighest: Color,
    val cell: Color,
    val cellPair: Color,
    val tonal: Color,
    val field: Color,
    val ink: Color,
    val muted: Color,
    val hairline: Color,
    val rule: Color,

    // Primary and selection, each with the ink drawn on top of it.
    val primary: Color,
    val onPrimary: Color,
    val selected: Color,
    val onSelected: Color,

    // Accents and state.
    val accent: Color,
    val onAccent: Color,
    val focus: Color,
    val inverse: Color,
    val onInverse: Color,
    val scrim: Color,

    // Semantics.
    val positive: Color,
    val negative: Color,

    // Playing cards.
    val cardFace: Color,
    val cardBorder: Color,
    val cardInk: Color,
    val suitClubs: Color,
    val suitDiamonds: Color,
    val suitHearts: Color,
    val suitSpades: Color,

    // Range-grid hand classes.
    val handSuited: Color,
    val handPair: Color,
    val handOffsuit: Color,

    // Player colours.
    val player1: Color,
    val player2: Color,
    val player3: Color,
    val player4: Color,
    val player5: Color,
    val player6: Color,
    val player7: Color,
    val player8: Color,
    val player9: Color,
    val player10: Color,

    // Subrange legend swatches.
    val subrangeRaise: Color,
    val subrangeCall: Color,
    val subrangeBluff: Color,

    // Distribution buckets.
    val bucket1: Color,
    val bucket2: Color,
    val bucket3: Color,
    val bucket4: Color,

    // Heat tints.
    val heatUp: Color,
    val heatDown: Color,

    // Range-strength ramp.
    val step0: Color,
    val step1: Color,
    val step2: Color,
    val step3: Color,
    val step4: Color,
    val step5: Color,
    val step6: Color,
    val step7: Color,
    val step8: Color,
    val step9: Color,
    val step10: Color,
)
