/*
 * Limits and tuning for equity runs: exact-evaluation cap, trial bounds, target standard error,
 * progress interval, optional seed.
 */
package com.selrefen.pokercalc.engine

data class EquitySettings(
    val maxExactEvaluations: Long = 12_000_000,
    val maxTrials: Long = 3_000_000,
    val targetStandardError: Double = 0.0005,
    val minTrials: Long = 100_000,
    val progressEvery: Long = 25_000,
    val seed: Long? = null,
)
