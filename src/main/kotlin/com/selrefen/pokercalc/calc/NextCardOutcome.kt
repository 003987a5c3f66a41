package com.selrefen.pokercalc.calc

import com.selrefen.pokercalc.engine.Card

/**
 * The result of a single hypothetical next street: every player's equity once
 * that card has landed.
 */
data class NextCardOutcome(val card: Card, val equities: List<Double>)
