package com.selrefen.pokercalc.engine

/**
 * Equity of a single seat.
 *
 * [equity] is the overall share of the pot, [win] and [tie] the outright-win
 * and split probabilities, and [categories] the per-rank distribution.
 */
data class PlayerEquity(
    val equity: Double,
    val win: Double,
    val tie: Double,
    val categories: List<Double>,
)
