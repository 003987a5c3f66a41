package com.selrefen.pokercalc.ui.components

import kotlin.math.pow
import kotlin.math.roundToLong

// --- Formatting ------------------------------------------------------------
// Every displayed figure is built from exact integer rounding.
// Rounding is half-up on the absolute value; a value that rounds to zero keeps
// no trailing sign, so -0.0001 at one decimal renders as plain 0.0.

/** Fixed-point render of [value] with exactly [decimals] fraction digits. */
fun formatFixed(value: Double, decimals: Int): String {
    if (value.isNaN()) return "—"
    if (value.isInfinite()) return if (value > 0) "∞" else "-∞"
    // For example, decimals 2 gives a scale of 100.
    val scale = 10.0.pow(decimals).toLong()
    // Rounding the absolute value makes halves round away from zero, so -1.25 at one decimal gives
    // 13 and renders as -1.3.
    val scaled = (kotlin.math.abs(value) * scale).roundToLong()
    val sign = if (value < 0 && scaled != 0L) "-" else ""
    val whole = scaled / scale
    if (decimals == 0) return sign + whole
    // Padding keeps leading fraction zeros, so 3.0625 at two decimals gives 306, frac "06" and
    // renders as 3.06.
    val frac = (scaled % scale).toString().padStart(decimals, '0')
    return "$sign$whole.$frac"
}

/** A 0.0-1.0 fraction rendered as a percentage with [decimals] digits (default 1). */
fun formatPercent(fraction: Double, decimals: Int = 1): String =
    formatFixed(fraction * 100, decimals) + "%"

/** An event count with k/M scaling (counts, never chips). */
fun formatCount(n: Long): String = when {
    n < 10_000 -> n.toString()
    // Integer division truncates, so 12,999 shows as 12k and 999,999 as 999k.
    n < 1_000_000 -> "${n / 1000}k"
    else -> formatFixed(n / 1_000_000.0, 2) + "M"
}

/**
 * Parses a user-typed chip amount. Trims whitespace and accepts a comma as the
 * decimal separator before converting to [Double].
 * Returns null for blank, non-numeric, or negative input — chip amounts are
 * non-negative.
 */
fun parseAmount(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it >= 0.0 }

/** A ratio formatted as "a:1" with one decimal. */
fun formatRatio(ratio: Double): String = "${formatFixed(ratio, 1)}:1"

/**
 * Classic X-against-1 equity odds, derived from the same equity fraction the
 * percentage view shows so the two can never disagree:
 * odds-against-X = (1-e)/e. Below even money (e < 0.5) this "against" number
 * exceeds 1 and prints as "3.4:1"; at or above even money it is shown from
 * the favorite side as "1:1.3". "∞:1" when the hand is drawing dead, "1:∞"
 * when it cannot lose.
 */
fun formatOdds(equity: Double): String = when {
    // The edges are checked before dividing, so the division below never has a zero denominator.
    equity <= 0.0 -> "∞:1"
    equity >= 1.0 -> "1:∞"
    // For example, 0.25 equity gives 3.0:1. Exactly 0.5 falls to the favourite branch and gives
    // 1:1.0.
    equity < 0.5 -> formatRatio((1 - equity) / equity)
    else -> "1:${formatFixed(equity / (1 - equity), 1)}"
}

/** Equity rendered as odds when [asOdds] is set, otherwise as a percentage. */
fun formatEquity(equity: Double, asOdds: Boolean): String =
    if (asOdds) formatOdds(equity) else formatPercent(equity)

/** A single card-event probability as a percentage with one decimal. */
fun formatProbability(p: Double): String =
    if (p > 0.0 && p < 0.0005) "<0.1%" else formatPercent(p)
