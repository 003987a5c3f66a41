/*
 * Holds one equity calculation's per-player results, its sample count, its method and a completion
 * flag, and combines partial runs into one. merge takes the player, category and range layout from
 * the first part, so later parts need at least those indices.
 */
package com.selrefen.pokercalc.engine

import kotlin.math.sqrt

data class EquityResult(
    val players: List<PlayerEquity>,
    val samples: Long,
    val method: EquityMethod,
    val complete: Boolean,
    val ranges: List<RangeBreakdown?> = emptyList(),
) {
    val standardError: Double
        get() = if (method == EquityMethod.EXACT || samples == 0L) 0.0 else {
            // Reports the worst-case binomial error over players, sqrt(p(1-p)/n); equity 0.5 over
            // 1,000,000 samples gives 0.0005.
            players.maxOf {
                val p = it.equity
                sqrt(p * (1.0 - p) / samples)
            }
        }

    companion object {
        /** Merges partial results, weighting each by its share of the total samples. */
        fun merge(parts: List<EquityResult>): EquityResult {
            require(parts.isNotEmpty())
            val total = parts.sumOf { it.samples }
            // With zero total samples there is nothing to weight, so the first part is returned
            // unchanged.
            if (total == 0L) return parts.first()
            // Weights sum to 1; parts of 300 and 100 samples get 0.75 and 0.25.
            val w = DoubleArray(parts.size) { parts[it].samples.toDouble() / total }
            fun avg(f: (EquityResult) -> Double) = parts.indices.sumOf { f(parts[it]) * w[it] }
            val first = parts.first()
            // Range breakdowns are summed rather than averaged, skipping parts lacking that slot;
            // a slot absent or null everywhere stays null.
            return EquityResult(
                players = first.players.indices.map { p ->
                    PlayerEquity(
                        equity = avg { it.players[p].equity },
                        win = avg { it.players[p].win },
                        tie = avg { it.players[p].tie },
                        categories = first.players[p].categories.indices.map { c ->
                            avg { it.players[p].categories[c].toDouble() }
                        },
                    )
                },
                samples = total,
                method = first.method,
                complete = parts.all { it.complete },
                ranges = first.ranges.indices.map { f ->
                    parts.mapNotNull { it.ranges.getOrNull(f) }.reduceOrNull { a, b -> a + b }
                },
            )
        }
    }
}
