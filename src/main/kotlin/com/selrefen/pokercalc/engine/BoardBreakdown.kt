package com.selrefen.pokercalc.engine

/** A range's combos on a board, grouped by category with their weights. */
data class BoardBreakdown(
    val totalWeight: Double,
    val made: Map<MadeHand, CategoryStat>,
    val draws: Map<DrawType, CategoryStat>,
    /** Made-hand strength buckets; empty when unavailable. */
    val strengths: Map<Strength, CategoryStat> = emptyMap(),
    /** User-defined categories; empty without customs. */
    val custom: Map<CustomCategory, CategoryStat> = emptyMap(),
) {
    /** The category's weight as a fraction of the total weight; 0.0 when the total is zero. */
    fun fraction(stat: CategoryStat): Double =
        if (totalWeight == 0.0) 0.0 else stat.weight / totalWeight
}
