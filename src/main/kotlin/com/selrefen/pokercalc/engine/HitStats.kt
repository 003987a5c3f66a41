package com.selrefen.pokercalc.engine

import kotlin.random.Random

/**
 * Category hit frequencies: what the hand becomes once the next street's
 * cards are dealt, as a probability per made-hand category and draw type.
 */
object HitStats {
    /**
     * Frequencies of made-hand categories and draw types after the next street.
     *
     * @param board 0 cards (preflop, the flop's 3 cards are dealt), 3 or 4 cards
     *   (one more card is dealt).
     * @param deadMask bits of further cards that cannot be dealt.
     * @param budget when every combo times every run of new cards fits in this
     *   many, all runs are enumerated; otherwise this many seeded, weighted
     *   samples are drawn.
     */
    fun nextStreet(
        hand: PlayerHand,
        board: List<Card>,
        deadMask: Long = 0L,
        budget: Int = 60000,
        seed: Long = 1L,
    ): StreetHits {
        require(board.size in listOf(0, 3, 4)) {
            "Next street needs a board of 0, 3 or 4 cards"
        }
        // 3 cards for the flop, 1 for the turn or the river.
        val newCards = if (board.isEmpty()) 3 else 1
        val boardMask = CardBits.of(board)
        // Board cards count as blocked, so no combo or dealt card can repeat them.
        val blocked = deadMask or boardMask

        val combos = ArrayList<Int>()
        val weights = ArrayList<Int>()
        when (hand) {
            is PlayerHand.Range -> hand.range.available(blocked).forEach {
                combos.add(it)
                weights.add(hand.range.weight(it))
            }
            is PlayerHand.Cards -> {
                val known = hand.cards
                require(known.size <= 2) { "Hold'em hands only" }
                val knownMask = CardBits.of(known)
                if (knownMask and blocked != 0L) {
                    throw EquityException(EquityException.Reason.DUPLICATE_CARD)
                }
                // Every combo that holds all known cards and none of the blocked ones.
                for (c in 0 until Combos.COUNT) {
                    val m = Combos.mask(c)
                    // With no known cards this keeps every unblocked combo; with two, only the one
                    // combo that is that hand.
                    if (m and blocked == 0L && m and knownMask == knownMask) {
                        combos.add(c)
                        weights.add(1)
                    }
                }
            }
        }
        if (combos.isEmpty()) {
            throw EquityException(EquityException.Reason.EMPTY_RANGE)
        }

        val made = HashMap<MadeHand, Double>()
        val draws = HashMap<DrawType, Double>()
        var total = 0.0
        var samples = 0L

        fun record(combo: Int, dealt: List<Card>, w: Double) {
            val f = BoardAnalysis.classify(Combos.high(combo), Combos.low(combo), board + dealt)
            made[f.made] = (made[f.made] ?: 0.0) + w
            for (d in f.draws) draws[d] = (draws[d] ?: 0.0) + w
            total += w
            samples += 1
        }

        val deckFor = { combo: Int ->
            Card.ALL.filter { it.bit and (blocked or Combos.mask(combo)) == 0L }
        }

        // Cards left after the blocked ones and the combo's two: a bare flop gives C(47, 1) = 47
        // runs, an empty board C(50, 3) = 19600.
        val perCombo = EquityCalculator.combinations(50 - CardBits.count(blocked), newCards)
        val exact = combos.size * perCombo <= budget

        if (exact) {
            combos.forEachIndexed { i, combo ->
                val deck = deckFor(combo)
                val w = weights[i].toDouble()
                if (newCards == 1) {
                    // Returning from the lambda skips to the next combo, like continue.
                    deck.forEach { record(combo, listOf(it), w) }
                    return@forEachIndexed
                }
                // a < b < c visits each unordered flop once.
                for (a in deck.indices) for (b in a + 1 until deck.size) for (c in b + 1 until deck.size) {
                    record(combo, listOf(deck[a], deck[b], deck[c]), w)
                }
            }
        } else {
            val random = Random(seed)
            var acc = 0
            // Running weight sums: weights 2 and 1 give 2 and 3, so targets 0–1 pick the first
            // combo and 2 the second.
            val cumulative = IntArray(weights.size) {
                acc += weights[it]
                acc
            }
            repeat(budget) {
                val target = random.nextInt(acc)
                var index = cumulative.indexOfFirst { it > target }
                if (index < 0) index = cumulative.lastIndex
                val combo = combos[index]
                // Weight 1.0 because each combo is already drawn in proportion to its weight.
                record(combo, deckFor(combo).shuffled(random).take(newCards), 1.0)
            }
        }

        // Made-hand shares sum to 1; a deal can record several draws, so draw shares need not.
        return StreetHits(
            board.size + newCards,
            samples,
            exact,
            MadeHand.entries.mapNotNull { m -> made[m]?.let { m to it / total } }.toMap(),
            DrawType.entries.mapNotNull { d -> draws[d]?.let { d to it / total } }.toMap(),
        )
    }
}
