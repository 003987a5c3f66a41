/*
 * Tests EquityCalculator on Hold'em and Omaha requests. plan chooses exact enumeration or Monte
 * Carlo from the request and EquitySettings. calculate returns per-player equity, the method, the
 * sample count and, for range players, per-combo results that EquityDistribution turns into a
 * distribution. Bad requests throw EquityException with a reason and, for duplicate cards, the
 * player index, or -1 for the board.
 */
package com.selrefen.pokercalc.engine

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EquityCalculatorTest {
    private val calculator = EquityCalculator()

    private fun cards(text: String) = PlayerHand.Cards(parseCards(text))

    @Test
    fun holdemExactAcesAgainstKings() {
        val request = EquityRequest(GameType.HOLDEM, listOf(cards("AsAh"), cards("KdKc")))
        val result = calculator.calculate(request)
        assertEquals(EquityMethod.EXACT, result.method)
        assertTrue(result.complete)
        assertEquals(1_712_304L, result.samples) // C(48, 5) boards
        assertEquals(0.82, result.players[0].equity, 0.01)
        assertEquals(1.0, result.players.sumOf { it.equity }, 1e-9)
    }

    @Test
    fun holdemMonteCarloAcesAgainstRandomHand() {
        // With default limits a random opponent is sampled; the run still ends complete with its
        // standard error under the target.
        val request = EquityRequest(GameType.HOLDEM, listOf(cards("AsAh"), PlayerHand.RANDOM))
        val settings = EquitySettings(seed = 7L)
        assertEquals(EquityMethod.MONTE_CARLO, calculator.plan(request, settings))
        val result = calculator.calculate(request, settings)
        assertTrue(result.complete)
        assertTrue(result.standardError < settings.targetStandardError)
        assertEquals(0.852, result.players[0].equity, 0.005)
        // A fixed seed repeats the estimate.
        assertEquals(result.players[0].equity, calculator.calculate(request, settings).players[0].equity)
    }

    @Test
    fun omahaExactAndMonteCarloAgree() {
        val request = EquityRequest(
            GameType.OMAHA,
            listOf(cards("AsAhKsKh"), cards("JdTd9c8c")),
            board = parseCards("7d6c2h"),
        )
        val exact = calculator.calculate(request)
        assertEquals(EquityMethod.EXACT, exact.method)
        assertEquals(820L, exact.samples) // C(41, 2) turn and river cards
        // Setting maxExactEvaluations to 0 forces sampling where exact fits, and the tighter
        // target keeps the estimate within 0.01 of the exact value.
        val sampled = calculator.calculate(request, EquitySettings(maxExactEvaluations = 0, minTrials = 50_000, targetStandardError = 0.003, seed = 3L))
        assertEquals(EquityMethod.MONTE_CARLO, sampled.method)
        assertEquals(exact.players[0].equity, sampled.players[0].equity, 0.01)
        // Two Omaha players with unknown cards are only sampled, and being interchangeable they split evenly.
        val blind = EquityRequest(GameType.OMAHA, listOf(PlayerHand.RANDOM, PlayerHand.RANDOM))
        val random = calculator.calculate(blind, EquitySettings(maxTrials = 20_000, seed = 1L))
        assertEquals(EquityMethod.MONTE_CARLO, random.method)
        assertEquals(0.5, random.players[1].equity, 1e-12)
    }

    @Test
    fun rangeBreakdownGivesEquityDistribution() {
        // Range against a hand on the river, enumerated exactly; the range's per-combo breakdown
        // feeds the distribution, as the equity screen shows it.
        val request = EquityRequest(
            GameType.HOLDEM,
            listOf(PlayerHand.Range(HandRange.parse("AA, QQ, JJ, 76s")), cards("KhKd")),
            board = parseCards("Qs 8d 5c 4h 2s"),
        )
        val result = calculator.calculate(request)
        assertEquals(EquityMethod.EXACT, result.method)
        // Only the range player gets per-combo results, so ranges[0] is set and the fixed hand's
        // entry is null.
        val distribution = EquityDistribution.of(result.ranges[0]!!)!!
        // 6 AA, 3 live QQ and 4 76s (a straight) beat the kings; 6 JJ lose.
        assertEquals(19, distribution.size)
        assertEquals(1.0, distribution.shares.sum(), 1e-9)
        // The first position gives a winning combo's 1.0 and a position near the end a losing
        // combo's 0.0, with 13 winners ahead of 6 losers.
        assertEquals(listOf(1.0, 0.0), listOf(distribution.equityAt(0.0), distribution.equityAt(0.99)))
        assertEquals(13.0 / 19, result.players[0].equity, 1e-9)
        assertEquals(result.players[0].equity, distribution.average, 1e-9)
        assertEquals(13.0 / 19, distribution.shareAtLeast(0.5), 1e-9)
        // On a river each combo wins or loses outright, so the weight sits only in the first and
        // last of the four values.
        assertArrayEquals(doubleArrayOf(13.0 / 19, 0.0, 0.0, 6.0 / 19), distribution.buckets(2), 1e-9)
        assertEquals(null, result.ranges[1])
    }

    @Test
    fun invalidRequestsRaiseEquityException() {
        fun reason(request: EquityRequest) =
            assertThrows(EquityException::class.java) { calculator.calculate(request) }
        val duplicate = reason(EquityRequest(GameType.HOLDEM, listOf(cards("AsKs"), cards("AsQd"))))
        assertEquals(EquityException.Reason.DUPLICATE_CARD, duplicate.reason)
        // AsQd repeats the ace already held by player 0, so the clash is charged to player 1.
        assertEquals(1, duplicate.playerIndex)
        val onBoard = reason(EquityRequest(GameType.HOLDEM, listOf(cards("AsKs"), cards("QdQc")), board = parseCards("2c3c2c")))
        // 2c appears twice on the board, which belongs to no player, so the index is -1.
        assertEquals(EquityException.Reason.DUPLICATE_CARD to -1, onBoard.reason to onBoard.playerIndex)
        assertEquals(
            EquityException.Reason.TOO_FEW_PLAYERS,
            reason(EquityRequest(GameType.HOLDEM, listOf(cards("AsKs"), cards("QdQc")), folded = setOf(1))).reason,
        )
        assertEquals(
            EquityException.Reason.RANGE_NOT_SUPPORTED,
            reason(EquityRequest(GameType.OMAHA, listOf(PlayerHand.Range(HandRange.parse("AA")), PlayerHand.RANDOM))).reason,
        )
        // Every combo of both ranges holds the ace of spades.
        val aceOfSpades = PlayerHand.Range(HandRange.parse("AsAh, AsAd"))
        assertEquals(
            EquityException.Reason.RANGES_CONFLICT,
            reason(EquityRequest(GameType.HOLDEM, listOf(aceOfSpades, aceOfSpades), board = parseCards("2c3d4h"))).reason,
        )
    }
}
