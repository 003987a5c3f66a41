/*
 * Computes each player's equity for every unseen next card by running one bounded Monte Carlo
 * calculation per card with that card added to the board. Cards on the board, dead, or held in
 * explicit hands are masked out, and each remaining card runs in its own coroutine on a dispatcher
 * view capped at the configured parallelism.
 */
package com.selrefen.pokercalc.calc

import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.engine.EquityCalculator
import com.selrefen.pokercalc.engine.EquityException
import com.selrefen.pokercalc.engine.EquityRequest
import com.selrefen.pokercalc.engine.EquitySettings
import com.selrefen.pokercalc.engine.PlayerHand
import com.selrefen.pokercalc.engine.stableHash
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * For a flop, computes what equity every player would hold on each possible turn card.
 * For a turn board it computes the same for the river.
 */
class NextCardExplorer(
    private val parallelism: Int = availableCores().coerceIn(1, 8),
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val calculator: EquityCalculator = EquityCalculator(),
) {
    suspend fun analyze(request: EquityRequest): List<NextCardOutcome> = withContext(dispatcher) {
        // A 3-card board explores turn cards and a 4-card board explores river cards.
        require(request.board.size in 3..4) { "Next-card analysis needs a flop or a turn" }
        val knownMask = CardBits.of(request.board) or CardBits.of(request.dead)
        // Only hands given as explicit cards add bits, so other hand kinds block nothing.
        val handsMask = request.players.fold(0L) { acc, hand ->
            if (hand is PlayerHand.Cards) acc or CardBits.of(hand.cards) else acc
        }
        val blocked = knownMask or handsMask
        val seed = request.stableHash()
        // At most this many cards are calculated at once.
        val workers = dispatcher.limitedParallelism(parallelism)
        val candidates = Card.ALL.filter { (it.bit and blocked) == 0L }
        // Results come back in candidate order, and rejected cards are dropped, so the list can be
        // shorter than the candidates.
        candidates.map { card ->
            async(workers) {
                val cardSettings = EquitySettings(
                    maxTrials = TRIALS_PER_CARD,
                    targetStandardError = 0.0,
                    progressEvery = 5_000L,
                    // Decorrelate the Monte Carlo runs across cards.
                    seed = seed xor ((card.value + 1L) * 0x9E3779B97F4A7C15uL.toLong()),
                )
                try {
                    val result = calculator.calculate(
                        request.copy(board = request.board + card),
                        cardSettings,
                        onProgress = { isActive },
                    )
                    NextCardOutcome(card, result.players.map { it.equity })
                } catch (_: EquityException) {
                    null // cards the calculator rejects are skipped
                }
            }
        }.awaitAll().filterNotNull()
    }

    companion object {
        const val TRIALS_PER_CARD = 30_000L
    }
}
