package com.selrefen.pokercalc.ui.components

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

// Platform-portable number formatting without String.format / java.text.NumberFormat.
// Results are rounded half-up on the magnitude and always use a "." decimal separator.

// A comma-grouped number such as "250,000" or "1,000,250.5".
private val GROUPED_THOUSANDS = Regex("[1-9]\\d{0,2}(,\\d{3})+(\\.\\d*)?")

/** Rounds half-up to [decimals] places using an exact long scale. */
fun formatFixed(value: Double, decimals: Int): String {
    if (value.isNaN()) return "—"
    if (value.isInfinite()) return if (value > 0) "∞" else "-∞"
    // This is 10^decimals as a Long, so 2 places gives 100.
    val scale = 10.0.pow(decimals).toLong()
    // Rounding the magnitude makes halves go away from zero: -1.25 at 1 place becomes 13, then
    // "-1.3".
    val scaled = (abs(value) * scale).roundToLong()
    // No sign when the value rounds to zero, so -0.004 at 2 places prints "0.00".
    val sign = if (value < 0 && scaled != 0L) "-" else ""
    val whole = scaled / scale
    if (decimals == 0) return sign + whole
    // Pads the remainder: scaled 1005 with scale 100 gives "10.05".
    val frac = (scaled % scale).toString().padStart(decimals, '0')
    return "$sign$whole.$frac"
}

/** [fraction] (0.491 → "49.1%"), [decimals] after the dot. */
fun formatPercent(fraction: Double, decimals: Int = 1): String =
    formatFixed(fraction * 100, decimals) + "%"

/** Compact simulation count: exact below 10 000, whole thousands as "k", then millions as "M". */
fun formatCount(n: Long): String {
    if (n < 10_000) return n.toString()
    // Integer division truncates: 12 345 → "12k".
    if (n < 1_000_000) return "${n / 1_000}k"   // whole thousands
    return formatFixed(n / 1.0e6, 2) + "M"      // 1 M+
}

/**
 * Parses a user-typed amount. A comma-grouped number ("250,000") is read as thousands;
 * otherwise a comma is taken as the decimal separator. Negative values give null.
 */
fun parseAmount(text: String): Double? {
    val t = text.trim()
    // Grouped input drops its commas ("1,000,250.5" → 1000250.5); any other comma becomes a dot
    // ("2,5" → 2.5).
    val plain = if (GROUPED_THOUSANDS.matches(t)) t.replace(",", "") else t.replace(',', '.')
    return plain.toDoubleOrNull()?.takeIf { it >= 0 }
}

/** Odds ratio (2.9 → "2.9:1"). */
fun formatRatio(ratio: Double): String = formatFixed(ratio, 1) + ":1"

/**
 * Betting odds for an equity fraction: favorite
 * ≥ 50% → "1:odds"; underdog < 50% → "(1-p)/p : 1".
 */
fun formatOdds(equity: Double): String = when {
    // The edges are handled first because the ratios below divide by equity and by 1 - equity.
    equity <= 0 -> "∞:1"
    equity >= 1 -> "1:∞"
    // 0.25 gives 0.75/0.25, shown as "3.0:1"; 0.75 gives "1:3.0".
    equity < 0.5 -> formatRatio((1 - equity) / equity)
    else -> "1:" + formatFixed(equity / (1 - equity), 1)
}

/** Equity as odds or as a percent. */
fun formatEquity(equity: Double, asOdds: Boolean): String =
    if (asOdds) formatOdds(equity) else formatPercent(equity)

/** A probability as a percent; a nonzero value below 0.05 % shows "<0.1%" rather than "0.0%". */
fun formatProbability(p: Double): String =
    if (p > 0.0 && p < 0.0005) "<0.1%" else formatPercent(p)

/**
 * Thousands-grouped integer (`1 000 250`): groups of three digits from the right, separated
 * by a narrow no-break space (U+202F).
 */
fun formatGrouped(n: Long): String {
    val sign = if (n < 0) "-" else ""
    val digits = abs(n).toString()
    // Reversing first makes chunks start from the right: 1000250 → "1 000 250".
    val grouped = digits.reversed().chunked(3).joinToString("\u202F").reversed()
    return sign + grouped
}
