/*
 * Tests ParallelEquity, which spreads Monte Carlo sampling over several streams and leaves exact
 * requests to EquityCalculator. The shared request is AA against KK on a 7d6c2h flop, small enough
 * that the plain calculator enumerates it exactly.
 */
package com.selrefen.pokercalc.calc

import com.selrefen.pokercalc.engine.EquityCalculator
import com.selrefen.pokercalc.engine.EquityMethod
import com.selrefen.pokercalc.engine.EquityRequest
import com.selrefen.pokercalc.engine.EquityResult
import com.selrefen.pokercalc.engine.EquitySettings
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.PlayerHand
import com.selrefen.pokercalc.engine.parseCards
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ParallelEquityTest {
    private val request = EquityRequest(
        GameType.HOLDEM,
        listOf(PlayerHand.Cards(parseCards("AsAh")), PlayerHand.Cards(parseCards("KdKc"))),
        board = parseCards("7d6c2h"),
    )

    @Test
    fun monteCarloAgreesWithExactAndDoesNotDependOnCores() = runBlocking {
        val exact = EquityCalculator().calculate(request)
        assertEquals(EquityMethod.EXACT, exact.method)
        // Forced to sample; one round of 8 × 25,000 trials reaches this target.
        val settings = EquitySettings(maxExactEvaluations = 0, minTrials = 100_000, targetStandardError = 0.002)
        val progress = mutableListOf<EquityResult>()
        val sampled = ParallelEquity(parallelism = 4).calculate(request, settings) { progress += it }
        assertEquals(EquityMethod.MONTE_CARLO, sampled.method)
        assertTrue(sampled.complete)
        // samples equals STREAMS times ROUND_TRIALS, which shows that no second round was started.
        assertEquals(ParallelEquity.STREAMS * ParallelEquity.ROUND_TRIALS, sampled.samples)
        // The estimate stays within 0.005 of the exact equity, two and a half times the
        // standard-error target.
        assertEquals(exact.players[0].equity, sampled.players[0].equity, 0.005)
        // The callback saw exactly one result, an incomplete one. The final complete result is
        // returned but is not reported through progress on this path.
        assertEquals(listOf(false), progress.map { it.complete })
        // Seeds come from the request and the stream, so one worker gives the same estimate.
        assertEquals(sampled, ParallelEquity(parallelism = 1).calculate(request, settings))
    }

    @Test
    fun exactRequestRunsOnThePlainCalculator() = runBlocking {
        val progress = mutableListOf<EquityResult>()
        val result = ParallelEquity().calculate(request) { progress += it }
        // Default settings keep this request within the exact limit, so the result equals the
        // plain calculator's field for field.
        assertEquals(EquityCalculator().calculate(request), result)
        // Only the complete result is reported.
        assertEquals(listOf(result), progress)
    }
}
