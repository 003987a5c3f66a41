package com.selrefen.pokercalc.calc

import com.selrefen.pokercalc.engine.EquityCalculator
import com.selrefen.pokercalc.engine.EquityMethod
import com.selrefen.pokercalc.engine.EquityRequest
import com.selrefen.pokercalc.engine.EquityResult
import com.selrefen.pokercalc.engine.EquitySettings
import com.selrefen.pokercalc.engine.stableHash
import com.selrefen.pokercalc.engine.symmetrized
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Multi-core equity calculation.
 *
 * [STREAMS] random streams (one coroutine job each, run on a limited-parallelism dispatcher)
 * sample in parallel. Every stream's seed and every round size are fixed by the stream index
 * and round number, and the partial results are merged in stream order, so the estimate
 * depends only on the request and the settings, never on how many cores are available.
 */
class ParallelEquity(
    // Default: one worker per available core, at most [STREAMS].
    private val parallelism: Int = availableCores().coerceIn(1, STREAMS),
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val calculator: EquityCalculator = EquityCalculator(),
) {
    /**
     * Same contract as [EquityCalculator.calculate], but samples on all available cores.
     *
     * - Exact enumeration runs single-threaded on the plain calculator; only the complete
     *   result is reported.
     * - Monte Carlo runs in rounds of [STREAMS] streams of [ROUND_TRIALS] trials each, until
     *   the target precision or the trial budget is reached. Every round is reported as
     *   progress.
     */
    suspend fun calculate(
        request: EquityRequest,
        settings: EquitySettings = EquitySettings(),
        onProgress: (EquityResult) -> Unit = {},
    ): EquityResult = withContext(dispatcher) {
        if (calculator.plan(request, settings) == EquityMethod.EXACT) {
            calculator.calculate(request, settings) { result ->
                if (result.complete) onProgress(result)
                // The callback returns isActive, which turns false once this coroutine is
                // cancelled.
                isActive
            }
        } else {
        // An unset seed falls back to a hash of the request, so repeating a request repeats its
        // estimate.
        val baseSeed = settings.seed ?: request.stableHash()
        // This caps how many streams run at once; the number of streams and their seeds stay
        // fixed.
        val workers = dispatcher.limitedParallelism(parallelism)
        var total: EquityResult? = null
        // The round feeds the seed, so each round draws new samples instead of repeating the
        // first.
        var round = 0
        do {
            val parts = coroutineScope {
                (0 until STREAMS).map { stream ->
                    async(workers) {
                        calculator.calculate(
                            request,
                            EquitySettings(
                                0L,
                                ROUND_TRIALS,
                                0.0, // never stop early: fixed-size rounds
                                0L,
                                5_000L,
                                seedFor(baseSeed, stream, round),
                            ),
                        ) { isActive }
                    }
                }.awaitAll()
            }
            ensureActive() // cancelled mid-round: the partial parts must not be committed
            // The running total is merged with this round's parts in stream order, keeping the sum
            // independent of which stream finished first.
            val combined = EquityResult.merge(listOfNotNull(total) + parts).symmetrized(request)
            total = combined
            // Every round is reported as incomplete, even the last; only the returned value is
            // marked complete.
            onProgress(combined.copy(complete = false))
            round++
        } while (
            !(combined.samples >= settings.minTrials &&
                combined.standardError < settings.targetStandardError) &&
            combined.samples < settings.maxTrials
        )
        total.copy(complete = true)
        }
    }

    companion object {
        // Independent streams sampled per round. Fixed so results never depend on the device.
        const val STREAMS = 8

        // Trials per stream per round.
        const val ROUND_TRIALS = 25_000L

        /** Stream/round seed: mixes the base seed, stream and round so rounds and streams are uncorrelated. */
        private fun seedFor(base: Long, stream: Int, round: Int): Long {
            // Long arithmetic wraps silently. The stream goes into the upper 32 bits and the round
            // is scaled by a large odd constant, so neighbouring stream/round pairs start far
            // apart before mixing.
            var z = base + (stream.toLong() shl 32) + (round.toLong() * -7046029254386353131L)
            // Each xor-shift-multiply step spreads every input bit across the whole result.
            z = (z xor (z ushr 30)) * -4658895280553007687L
            z = (z xor (z ushr 27)) * -7723592293110705685L
            return z xor (z ushr 31)
        }
    }
}
