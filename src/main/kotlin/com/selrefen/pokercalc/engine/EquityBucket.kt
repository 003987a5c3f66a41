package com.selrefen.pokercalc.engine

/**
 * Hand-strength category.
 */
enum class EquityBucket { STRONG, GOOD, WEAK, AIR;

    companion object {
        /** Bucket thresholds as multiples of the fair share 1/activePlayers (at least two players). */
        fun thresholds(activePlayers: Int): DoubleArray {
            // With three players the thresholds are 0.5, 0.333 and 0.222; the floor of two avoids
            // dividing by zero.
            val fair = 1.0 / activePlayers.coerceAtLeast(2)
            return doubleArrayOf(1.5 * fair, fair, 2.0 / 3.0 * fair)
        }
    }
}
