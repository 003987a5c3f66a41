package com.selrefen.pokercalc.engine

/**
 * Made-hand and draw frequencies for one board size.
 */
data class StreetHits(
    val boardSize: Int,
    val samples: Long,
    val exact: Boolean,
    val made: Map<MadeHand, Double>,
    val draws: Map<DrawType, Double>,
)
