package com.selrefen.pokercalc.engine

/**
 * Made-hand and draw distribution of a range over [flops] flops.
 * Fractions are weight-scaled; chance(handClass, made) gives per-hand-class values.
 */
data class PreflopBreakdown(
    val totalWeight: Double,
    val flops: Int,
    val made: Map<MadeHand, Double>,
    val draws: Map<DrawType, Double>,
    private val classMade: Array<DoubleArray>,   // [handClassIdx][MadeHand.ordinal]
    private val classDraws: Array<DoubleArray>,  // [handClassIdx][DrawType.ordinal]
) {
    /**
     * A zero total weight gives 0 instead of dividing by zero.
     */
    fun fraction(weight: Double): Double = if (totalWeight == 0.0) 0.0 else weight / totalWeight
    /** The weight (in combos) that [fraction] of this range stands for: the inverse of [fraction]. */
    fun combosFor(fraction: Double): Double = fraction * totalWeight
    /**
     * indexOf returns -1 for a class missing from HandClass.ALL, which throws.
     */
    fun chance(handClass: HandClass, made: MadeHand): Double =
        classMade[HandClass.ALL.indexOf(handClass)][made.ordinal]
    fun chance(handClass: HandClass, draw: DrawType): Double =
        classDraws[HandClass.ALL.indexOf(handClass)][draw.ordinal]
}
