package com.selrefen.pokercalc.engine

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HandEvaluatorTest {
    private fun value(text: String) = HandEvaluator.evaluate(parseCards(text))

    @Test
    fun categoriesRankInPokerOrder() {
        val hands = listOf(
            "As Kd 9c 7h 2s" to HandCategory.HIGH_CARD,
            "2s 2d Kc 9h 7s" to HandCategory.ONE_PAIR,
            "Qs Qd 2c 2h 7s" to HandCategory.TWO_PAIR,
            "7s 7d 7c Kh 2s" to HandCategory.THREE_OF_A_KIND,
            "As 2d 3c 4h 5s" to HandCategory.STRAIGHT, // the wheel, the lowest straight
            "6s 2d 3c 4h 5s" to HandCategory.STRAIGHT,
            "Ks 9s 7s 4s 2s" to HandCategory.FLUSH,
            "3s 3d 3c 2h 2s" to HandCategory.FULL_HOUSE,
            "2s 2d 2c 2h 3s" to HandCategory.FOUR_OF_A_KIND,
            "As 2s 3s 4s 5s" to HandCategory.STRAIGHT_FLUSH,
            "As Ks Qs Js Ts" to HandCategory.STRAIGHT_FLUSH,
        )
        val values = hands.map { value(it.first) }
        assertEquals(hands.map { it.second }, values.map { HandCategory.of(it) })
        assertEquals(values.sorted(), values)
        assertEquals(values.size, values.distinct().size)
        // Best five of seven: the kicker decides, and cards beyond five do not.
        assertTrue(value("As Ad Kc 9h 7s") > value("Ah Ac Qd Jh Ts"))
        assertEquals(value("As Ad Kc Qh Js 3d 2c"), value("Ah Ac Kd Qs Jh 4c 2d"))
        assertNotEquals(value("Ks Kd Qc Qh 2s"), value("Ks Kd Qc Qh 3s"))
        // Omaha plays exactly two hole cards: one heart with four on the board is no flush.
        val board = parseCards("2h 7h 9h Jh Kc")
        assertEquals(HandCategory.ONE_PAIR, HandCategory.of(OmahaEvaluator.evaluate(parseCards("Ah Kd Qs 3c"), board)))
        assertEquals(HandCategory.FLUSH, HandCategory.of(OmahaEvaluator.evaluate(parseCards("Ah 3h Qs 4c"), board)))
        assertEquals(HandCategory.FLUSH, HandCategory.of(HandEvaluator.evaluate(parseCards("Ah Kd") + board)))
    }

    @Test
    fun showdownsWinAndSplitThePot() {
        val calculator = EquityCalculator()
        fun river(board: String, vararg hands: String) = calculator.calculate(
            EquityRequest(GameType.HOLDEM, hands.map { PlayerHand.Cards(parseCards(it)) }, board = parseCards(board)),
        ).players
        // A made flush beats a straight.
        val flushVsStraight = river("9h 8h 7c 2h Kd", "Ah3h", "JdTc")
        assertEquals(listOf(1.0, 0.0), flushVsStraight.map { it.equity })
        // A royal flush on the board splits the pot among all players.
        val royal = river("As Ks Qs Js Ts", "2c3d", "AhAd", "7h7c")
        royal.forEach {
            assertEquals(1.0 / 3, it.equity, 1e-12)
            assertEquals(1.0, it.tie)
            assertEquals(1.0, it.categories[HandCategory.STRAIGHT_FLUSH.ordinal])
        }
        // Equal kickers split, a folded player takes no share.
        val folded = calculator.calculate(
            EquityRequest(GameType.HOLDEM, listOf("AcKd", "AhKs", "QhQd").map { PlayerHand.Cards(parseCards(it)) }, board = parseCards("Ad 9s 6c 4h 2d"), folded = setOf(2)),
        ).players
        assertEquals(listOf(0.5, 0.5, 0.0), folded.map { it.equity })
    }
}
