/*
 * Checks HandRange from text notation through combo weights on a 0 to 100 scale and back to text,
 * then its set operations and percentile ranges. Tests build ranges with HandRange.parse and read
 * them through size, weight, in and toNotation, using combo to address single hands.
 */
package com.selrefen.pokercalc.engine

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HandRangeTest {
    /**
     * Parses two cards and returns their combo index, the key that weight and in take.
     */
    private fun combo(text: String) = parseCards(text).let { Combos.index(it[0], it[1]) }

    @Test
    fun notationParsesAndFormatsBack() {
        val range = HandRange.parse("JJ+, AKs, KQo:50, [25]T9s[/25], AhQd")
        // JJ+ is four pairs of 6 combos, AKs adds 4, KQo 12, T9s 4 and AhQd 1, for 45 in all, so a
        // combo at part weight still counts whole in size.
        assertEquals(4 * 6 + 4 + 12 + 4 + 1, range.size)
        assertEquals(50, range.weight(combo("KhQd")))
        assertEquals(25, range.weight(combo("Tc9c")))
        assertEquals(100, range.weight(combo("AhQd")))
        // Only the listed AhQd joins, not the rest of AQo.
        assertEquals(0, range.weight(combo("AcQd")))
        // Here full weights print before part weights, and 50 prints as 0.5; the round trip on the
        // next line holds, so 0.5 reads back as 50.
        assertEquals("JJ+, AKs, AhQd, KQo:0.5, T9s:0.25", range.toNotation())
        assertEquals(range, HandRange.parse(range.toNotation()))
        // Spans, plus tokens and the ten written as 10.
        assertEquals(HandRange.parse("99, TT, JJ"), HandRange.parse("JJ - 99"))
        // The plus raises the kicker up to one below the K.
        assertEquals(HandRange.parse("KTs, KJs, KQs"), HandRange.parse("KTs+"))
        assertEquals("random", HandRange.parse("any").toNotation())
        assertEquals(HandRange.parse("Th9h"), HandRange.parse("10h9h"))
        // A weight group may run over several lines.
        assertEquals(HandRange.parse("J9s:75, T8s:75"), HandRange.parse("[75]J9s,\nT8s[/75]"))
    }

    @Test
    fun malformedRangeRaisesRangeParseException() {
        // The exception names only the failing token, even though AA before it parsed.
        assertEquals("KQx", assertThrows(RangeParseException::class.java) { HandRange.parse("AA, KQx") }.token)
        assertEquals("AKs-QJs", assertThrows(RangeParseException::class.java) { HandRange.parse("AKs-QJs") }.token)
        // A weight above 100 is refused, and the token keeps its weight suffix.
        assertEquals("AK:150", assertThrows(RangeParseException::class.java) { HandRange.parse("AK:150") }.token)
        assertEquals("ZZ", assertThrows(RangeParseException::class.java) { HandRange.parse("ZZ") }.token)
    }

    @Test
    fun unionDifferenceWeightsAndTopPercent() {
        val a = HandRange.parse("AA, KK:40")
        val b = HandRange.parse("KK, QQ")
        val kk = combo("KsKh")
        val union = a + b
        assertEquals(18, union.size)
        assertEquals(100, union.weight(kk)) // union keeps the larger weight
        val difference = b - a
        assertEquals(60, difference.weight(kk)) // weights subtract, floored at 0
        assertTrue(kk in difference)
        assertTrue((a - a).isEmpty() && (a - a).isEmpty)
        assertTrue(difference.isWeighted)
        // KK at 0.6 gives 3.6, plus QQ's 6 whole combos, for 9.6.
        assertEquals(6 * 0.6 + 6, difference.weightedSize, 1e-9)

        val aces = HandClass.parse("AA")
        val half = HandRange.EMPTY.withWeight(aces, 50).withComboWeight(combo("AsAh"), 100)
        // Five AA combos at half give 2.5, plus AsAh at full weight, for 3.5; because the class
        // mixes weights, it has no uniform weight.
        assertEquals(0.5 * 5 + 1, half.weightedSize, 1e-9)
        assertEquals(null, half.uniformWeightOf(aces))
        assertEquals(HandRange.ALL - HandRange.parse("AA"), HandRange.parse("AA").inverted())

        // The top ten percent covers about 133 combos in whole classes, led by the strongest hands.
        val top = HandRange.topPercent(10.0)
        // Whole classes overshoot the exact count, hence the span.
        assertTrue(top.size in 133..144, "size ${top.size}")
        assertTrue(top.containsAll(aces) && top.containsAll(HandClass.parse("AKs")))
        assertFalse(top.containsAll(HandClass.parse("72o")))
        assertTrue(HandRange.bottomPercent(5.0).containsAll(HandClass.parse("32o")))
        assertEquals(HandRange.topPercent(10.0), HandRange.parse("10%"))
        assertEquals(HandRange.EMPTY, HandRange.topPercent(0.0))
    }
}
