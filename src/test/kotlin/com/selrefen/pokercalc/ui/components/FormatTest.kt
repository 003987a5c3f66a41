/*
 * Pins the text formatters' output for edge values, comparing one list per test so a mismatch
 * shows every value at once.
 */
package com.selrefen.pokercalc.ui.components

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FormatTest {
    @Test
    fun numbersRoundHalfAwayFromZero() {
        assertEquals(
            listOf("-1.3", "0.00", "10.05", "—", "49.1%", "<0.1%", "12k", "1.25M", "-1\u202F000\u202F250"),
            listOf(
                formatFixed(-1.25, 1), formatFixed(-0.004, 2), formatFixed(10.049999, 2), formatFixed(Double.NaN, 1),
                formatPercent(0.491), formatProbability(0.0004), formatCount(12_345), formatCount(1_250_000),
                formatGrouped(-1_000_250),
            ),
        )
    }

    @Test
    fun equityShowsAsPercentOrOdds() {
        assertEquals(
            listOf("25.0%", "3.0:1", "1:3.0", "∞:1", "1:∞"),
            listOf(formatEquity(0.25, false), formatEquity(0.25, true), formatOdds(0.75), formatOdds(0.0), formatOdds(1.0)),
        )
    }

    @Test
    fun typedAmountsReadGroupingOrDecimalComma() {
        assertEquals(
            listOf(250_000.0, 1_000_250.5, 2.5, null, null),
            listOf(parseAmount(" 250,000 "), parseAmount("1,000,250.5"), parseAmount("2,5"), parseAmount("-3"), parseAmount("abc")),
        )
    }
}
