/*
 * Tests how hole cards are classified on a board by made hand, draws and strength, and how a
 * weighted range breaks down into those classes. BoardAnalysis.breakdown gives combos and weights
 * per class. withCustom adds categories that match the listed made hands or draws, and fraction
 * divides a class weight by the total. Also checked are the packed flop code against classify and
 * HitStats counts of next-street outcomes, exact or sampled.
 */
package com.selrefen.pokercalc.engine

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BoardAnalysisTest {
    /**
     * Converts two text cards to the combo index that breakdown results hold, so expected combos
     * compare directly.
     */
    private fun combo(text: String) = parseCards(text).let { Combos.index(it[0], it[1]) }

    @Test
    fun breakdownWithCustomCategory() {
        // "KK:50" gives kings weight 0.5, and with Kd on the board only three of their six combos
        // stay live.
        val range = HandRange.parse("AA, KhQh, Ah5h, QhJh, 76s, KK:50")
        val board = parseCards("Kd Th 2h")
        val customs = listOf(
            CustomCategory("Top pair or better", MadeHand.entries.take(MadeHand.TOP_PAIR.ordinal + 1).toSet(), emptySet()),
            CustomCategory("Flush draws", emptySet(), setOf(DrawType.FLUSH_DRAW)),
        )
        val breakdown = BoardAnalysis.breakdown(range, board).withCustom(customs, range)
        // 6 AA + KhQh + Ah5h + QhJh + 4 76s + 3 live KK at half weight.
        assertEquals(13 + 1.5, breakdown.totalWeight, 1e-9)
        assertEquals(listOf(combo("KhQh")), breakdown.made.getValue(MadeHand.TOP_PAIR).combos.toList())
        assertEquals(1.5, breakdown.made.getValue(MadeHand.SET).weight, 1e-9)
        assertEquals(6, breakdown.made.getValue(MadeHand.OVERPAIR).combos.size)
        assertEquals(
            setOf(combo("KhQh"), combo("Ah5h"), combo("QhJh"), combo("7h6h")),
            breakdown.draws.getValue(DrawType.FLUSH_DRAW).combos.toSet(),
        )
        // Of the flush draws, only QhJh also has an open-ended straight draw, needing an ace or a
        // nine.
        assertEquals(listOf(combo("QhJh")), breakdown.draws.getValue(DrawType.COMBO_DRAW).combos.toList())
        assertEquals(listOf(combo("KhQh")), breakdown.strengths.getValue(Strength.GOOD_KICKER).combos.toList())
        // Overpairs, top pair and the set: 6 + 1 + 3 × 0.5.
        assertEquals(8.5, breakdown.custom.getValue(customs[0]).weight, 1e-9)
        // The four flush-draw combos weigh 1 each, so 4.0, which fraction then divides by the
        // total 13 + 1.5.
        assertEquals(4.0, breakdown.custom.getValue(customs[1]).weight, 1e-9)
        assertEquals(4.0 / 14.5, breakdown.fraction(breakdown.custom.getValue(customs[1])), 1e-9)
        // Stored categories survive an encode/decode round trip.
        assertEquals(customs, CustomCategory.decode(CustomCategory.encode(customs)))
    }

    @Test
    fun classificationRules() {
        fun made(hole: String, board: String) = parseCards(hole).let { BoardAnalysis.classify(it[0], it[1], parseCards(board)) }
        // The board alone is a royal flush, so neither hole card improves it.
        assertEquals(MadeHand.PLAYS_BOARD, made("2c3d", "As Ks Qs Js Ts").made)
        assertEquals(MadeHand.TRIPS, made("Kc9d", "Kd Ks 2h").made)
        assertEquals(MadeHand.MIDDLE_PAIR, made("Tc9d", "Kd Ts 2h").made)
        assertEquals(setOf(DrawType.OESD), made("9c8d", "Jd Ts 2h").draws)
        assertEquals(setOf(DrawType.GUTSHOT), made("9c7d", "Jd Ts 2h").draws)
        assertEquals(setOf(DrawType.GUTSHOT, DrawType.OVERCARDS), made("AcKd", "Jh Ts 2c").draws)
        assertEquals(setOf(DrawType.OVERCARDS, DrawType.BACKDOOR_FLUSH_DRAW), made("AhKh", "9h 6s 2c").draws)
        assertEquals(setOf(DrawType.OVERCARDS), made("AhKh", "9h 6s 2c 3d").draws) // no backdoor on the turn
        assertTrue(made("AhKh", "Jh Th 2h 3d 4c").draws.isEmpty())
        // The packed flop classification used by the flop atlas agrees with classify().
        for ((hole, flop) in listOf("Kc9d" to "Kd Ks 2h", "9h8h" to "Kd Th 2h", "QcQd" to "Qh 7s 2c", "AhKh" to "Jh Ts 2c")) {
            val h = parseCards(hole); val b = parseCards(flop)
            val code = BoardAnalysis.classifyFlop(h[0].id, h[1].id, b[0].id, b[1].id, b[2].id)
            val features = BoardAnalysis.classify(h[0], h[1], b)
            // The low byte holds the made-hand ordinal, and bit 8 + n flags the draw whose ordinal
            // is n.
            assertEquals(features.made.ordinal, code and 0xFF)
            assertEquals(features.draws, DrawType.entries.filter { code ushr 8 and (1 shl it.ordinal) != 0 }.toSet())
        }
        assertEquals(Strength.NUT_FLUSH, BoardAnalysis.strength(Card.parse("Ah"), Card.parse("2h"), parseCards("Kh Qh 7h 3c 3h"), MadeHand.FLUSH))
        // The ace of hearts is unseen here, so a king-high flush ranks only second.
        assertEquals(Strength.SECOND_NUT_FLUSH, BoardAnalysis.strength(Card.parse("Kh"), Card.parse("2h"), parseCards("Qh Jh 7h 3c 3d"), MadeHand.FLUSH))
    }

    @Test
    fun hitStatsNextStreet() {
        // A flush draw on the flop completes on 9 of the 47 turn cards.
        val turn = HitStats.nextStreet(PlayerHand.Cards(parseCards("AhKh")), parseCards("Qh 7h 2c"))
        assertTrue(turn.exact)
        assertEquals(4, turn.boardSize)
        assertEquals(47L, turn.samples)
        assertEquals(9.0 / 47, turn.made.getValue(MadeHand.FLUSH), 1e-12)
        assertEquals(1.0, turn.made.values.sum(), 1e-9)
        // A pocket pair flops a set, full house or quads on 2304 of the 19,600 flops, less the 48
        // trips boards that give it a full house without a set card.
        val flop = HitStats.nextStreet(PlayerHand.Cards(parseCards("8c8d")), emptyList())
        assertEquals(19_600L, flop.samples)
        val improved = listOf(MadeHand.SET, MadeHand.FULL_HOUSE, MadeHand.QUADS).sumOf { flop.made[it] ?: 0.0 }
        // 2304 is 2 × C(48, 2) = 2256 flops holding one eight plus 48 holding both, out of C(50,
        // 3) = 19,600.
        assertEquals((2304.0 + 48) / 19_600, improved, 1e-12)
        // A range too large to enumerate is sampled with the given budget.
        val sampled = HitStats.nextStreet(PlayerHand.Range(HandRange.parse("22+")), emptyList(), budget = 5_000)
        assertFalse(sampled.exact)
        assertEquals(5_000L, sampled.samples)
    }
}
