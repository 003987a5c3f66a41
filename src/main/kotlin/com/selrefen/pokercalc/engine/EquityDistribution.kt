package com.selrefen.pokercalc.engine

/**
 * Распределение суммарной эквити range'а по отдельным комбо.
 *
 * Считается из [RangeBreakdown.samples]. Доли ([shares]) идут по убыванию эквити и в сумме
 * дают 1. Комбо без семплов не учитываются.
 *
 * @property equities эквити комбо, по убыванию.
 * @property shares доля range'а в каждом комбо (сумма = 1), индексирована как [equities].
 * @property combos индексы комбо, упорядоченные так же, как [equities].
 */
class EquityDistribution private constructor(
    val equities: DoubleArray,
    val shares: DoubleArray,
    val combos: IntArray,
) {
    /** Средняя эквити range'а = Σ доля × эквити. */
    val average: Double = run {
        var sum = 0.0
        for (i in equities.indices) sum += equities[i] * shares[i]
        sum
    }

    val size: Int get() = equities.size

    /** Эквити комбо, в пределах которых попадает доля range'а [x] ∈ [0,1) (x=0 — лучшее). */
    fun equityAt(x: Double): Double {
        var acc = 0.0
        for (i in equities.indices) {
            acc += shares[i]
            // With shares 0.25 and 0.75, x=0.3 returns the second equity. An x at or past the
            // rounded total falls through to the last one.
            if (x < acc) return equities[i]
        }
        return equities.last()
    }

    /** Доля range'а, чья эквити ≥ [threshold]. */
    fun shareAtLeast(threshold: Double): Double {
        var acc = 0.0
        for (i in equities.indices) {
            // Equities are in descending order, so the first one below the threshold ends the
            // scan. EPS lets values equal to the threshold within rounding still count.
            if (equities[i] >= threshold - EPS) acc += shares[i] else break
        }
        return acc
    }

    /**
     * Доля range'а в зонах Strong/Good/Weak/Trash при [activePlayers] активных игроках
     * (индексы 0..3). Границы берутся из [EquityBucket.thresholds].
     */
    fun buckets(activePlayers: Int): DoubleArray {
        val t = EquityBucket.thresholds(activePlayers)
        val strong = shareAtLeast(t[0])
        val good = (shareAtLeast(t[1]) - strong).coerceAtLeast(0.0)
        val weak = (shareAtLeast(t[2]) - strong - good).coerceAtLeast(0.0)
        val trash = (1.0 - strong - good - weak).coerceAtLeast(0.0)
        return doubleArrayOf(strong, good, weak, trash)
    }

    companion object {
        private const val EPS = 1e-9

        /** Null, если у breakdown'а нет ни одного семплированного комбо. */
        fun of(breakdown: RangeBreakdown): EquityDistribution? {
            // 1326 is the number of two-card combos. Only combos with at least one sample are
            // kept, so no share is ever zero.
            val idx = (0 until Combos.COUNT).filter { breakdown.samples[it] > 0L }
            if (idx.isEmpty()) return null
            val total = idx.sumOf { breakdown.samples[it] }.toDouble()
            // Combos with equal equity are ordered by combo index, so the order is stable. The !!
            // expects every sampled combo to have an equity.
            val sorted = idx.sortedWith(
                compareByDescending<Int> { breakdown.equity(it)!! }.thenBy { it },
            )
            return EquityDistribution(
                equities = DoubleArray(sorted.size) { breakdown.equity(sorted[it])!! },
                shares = DoubleArray(sorted.size) { breakdown.samples[sorted[it]] / total },
                combos = sorted.toIntArray(),
            )
        }
    }
}
