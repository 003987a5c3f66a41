package com.selrefen.pokercalc.engine

/**
 * Pot-odds & betting math: required equity, expected value of a call, bluff
 * break-even, and exact draw probabilities.
 *
 * All money amounts are in the same units; they only need to be non-negative
 * and consistent (e.g. everything in big blinds or in euros).
 *
 * Terminology:
 *  - *pot* — money already in the pot, not counting the current bet to call.
 *  - *toCall* — the amount you must put in to stay in the hand.
 */
object PotOdds {

    /**
     * Equity (win probability) required to break even on calling [toCall] into
     * a [pot]: `toCall / (pot + toCall)`, in 0..1.
     *
     * Returns 0 for a free call (`toCall == 0`): checking always costs nothing,
     * so zero equity is "enough". Throws if either argument is negative.
     */
    fun requiredEquity(pot: Double, toCall: Double): Double {
        require(pot >= 0 && toCall >= 0)
        // A free call returns 0 here; with a zero pot as well, the division below would be 0/0 and
        // give NaN.
        if (toCall == 0.0) return 0.0
        // Pot 100, call 50: 50 / 150 ≈ 0.333, so the call needs a third of the pot.
        return toCall / (pot + toCall)
    }

    /**
     * Pot odds as a ratio "x to 1" — `the pot : the call`. A pot of 100 facing a
     * call of 50 is written "2 to 1" (this returns 2.0). Throws if an argument is
     * negative. Returns [Double.POSITIVE_INFINITY] for a free call (0 to 1).
     *
     * This is the same break-even the rest of this object works from —
     * [requiredEquity] (pot odds in % / decimal) and [callEv] — expressed as the
     * wager-vs-call ratio players quote it in. A call breaks even when the hand's
     * chance of winning reaches `1 / (oddsRatio + 1)`, the value [requiredEquity]
     * returns.
     */
    fun oddsRatio(pot: Double, toCall: Double): Double {
        require(pot >= 0 && toCall >= 0)
        // Returned directly so that a zero pot gives infinity rather than 0/0 NaN.
        if (toCall == 0.0) return Double.POSITIVE_INFINITY
        return pot / toCall
    }

    /**
     * Expected value of calling: `equity * (pot + toCall) - toCall`.
     * Positive means calling is +EV at this equity; negative means fold.
     */
    fun callEv(pot: Double, toCall: Double, equity: Double): Double =
        equity * pot - (1.0 - equity) * toCall

    /**
     * Minimum fold equity (probability the opponent folds) for a bluff of [bet]
     * into a [pot] to break even: `bet / (pot + bet)`.
     */
    fun bluffBreakEven(pot: Double, bet: Double): Double {
        require(pot >= 0 && bet >= 0)
        // A zero bet returns 0, which also keeps a zero pot from producing 0/0.
        if (bet == 0.0) return 0.0
        return bet / (pot + bet)
    }

    /**
     * Exact probability to hit at least one of [outs] cards over the next
     * [cardsToCome] cards, among [unseen] unknown cards (complement count):
     * `1 - C(unseen - outs, cardsToCome) / C(unseen, cardsToCome)`.
     *
     * [cardsToCome] is 1 or 2.
     */
    fun hitProbability(outs: Int, cardsToCome: Int, unseen: Int): Double {
        // Zero outs is allowed and gives 0. A cardsToCome above 2 or above unseen throws.
        require(outs in 0..unseen && cardsToCome in 1..2 && cardsToCome <= unseen)
        val miss = EquityCalculator.combinations(unseen - outs, cardsToCome)
        val total = EquityCalculator.combinations(unseen, cardsToCome)
        // This is the complement: the chance of missing on every card, subtracted from 1.
        return 1.0 - miss.toDouble() / total
    }

    /**
     * Rule of 2 and 4 shortcut: approximate hit chance = outs × 4 % with two
     * cards to come, otherwise outs × 2 %.
     */
    fun ruleOfTwoAndFour(outs: Int, cardsToCome: Int): Double =
        outs * (if (cardsToCome == 2) 4 else 2) / 100.0
}
