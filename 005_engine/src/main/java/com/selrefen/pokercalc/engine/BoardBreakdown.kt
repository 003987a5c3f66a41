package com.selrefen.pokercalc.engine

/**
 * Bucketed structure of a range on the current board: total weight, and the combos
 * and weight per made hand and per draw.
 */
data class BoardBreakdown(
    val totalWeight: Double,
    val made: Map<MadeHand, CategoryStat>,
    val draws: Map<DrawType, CategoryStat>,
) {
    /** Share of the total weight held by [stat]; 0 when the total is 0. */
    fun fraction(stat: CategoryStat) = if (totalWeight == 0.0) 0.0 else stat.weight / totalWeight
}
