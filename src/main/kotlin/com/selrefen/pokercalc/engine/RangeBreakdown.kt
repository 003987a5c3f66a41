package com.selrefen.pokercalc.engine

/**
 * Per-combo equity breakdown for a player whose hand is a [HandRange].
 *
 * Indexed by combo id. Read counts with [samples]; read equity with [equity] —
 * it is null for a combo (or class) that was never sampled.
 */
class RangeBreakdown(
    /** Samples where each combo was in play, indexed by combo id. */
    val samples: LongArray,
    /** Equity mass in shared units (see [SHARE_UNIT]), indexed by combo id. */
    val shareUnits: LongArray,
) {
    /**
     * Mean equity when a sample was played for [combo], or null if it never was.
     */
    fun equity(combo: Int): Double? {
        val n = samples[combo]
        if (n == 0L) return null
        // 4 samples holding 5040 units: 5040 / (4 × 2520) = 0.5 equity.
        return shareUnits[combo].toDouble() / (n * SHARE_UNIT)
    }

    /** Total samples across a hand class's combos. */
    fun samples(handClass: HandClass): Long {
        var sum = 0L
        for (combo in handClass.combos()) sum += samples[combo]
        return sum
    }

    /**
     * Mean equity pooled over a hand class's combos, sample-weighted, or null
     * if none of the class's combos were sampled.
     */
    fun equity(handClass: HandClass): Double? {
        var n = 0L
        var units = 0L
        for (combo in handClass.combos()) {
            n += samples[combo]
            units += shareUnits[combo]
        }
        // Pooling the raw sums weights each combo by its sample count instead of averaging
        // per-combo equities.
        if (n == 0L) return null
        return units.toDouble() / (n * SHARE_UNIT)
    }

    /** Pointwise sum over all 1326 combos. */
    operator fun plus(other: RangeBreakdown): RangeBreakdown = RangeBreakdown(
        LongArray(Combos.COUNT) { samples[it] + other.samples[it] },
        LongArray(Combos.COUNT) { shareUnits[it] + other.shareUnits[it] },
    )

    /**
     * Arrays compare by reference by default, so their contents are compared here.
     */
    override fun equals(other: Any?): Boolean = other is RangeBreakdown &&
        samples.contentEquals(other.samples) && shareUnits.contentEquals(other.shareUnits)

    /**
     * Hashes the same contents that equals compares, which keeps the two consistent.
     */
    override fun hashCode(): Int = 31 * samples.contentHashCode() + shareUnits.contentHashCode()

    /**
     * 2520 is divisible by every count from 1 to 10, so a pot split among up to ten winners is a
     * whole number of units.
     */
    companion object {
        /**
         * Equity fractions are expressed in units of 1/SHARE_UNIT so that split
         * shares stay exact longs.
         */
        const val SHARE_UNIT = 2520L
    }
}
