package com.selrefen.pokercalc.engine

/**
 * Classifies a combo on a given board by made hand and draws, and splits a range
 * into those buckets.
 */
object BoardAnalysis {

    /** Features of one concrete combo on a 3/4/5-card board. */
    fun classify(c1: Card, c2: Card, board: List<Card>): HandFeatures {
        require(board.size in 3..5) { "Board must have 3 to 5 cards" }
        val made = madeHand(c1, c2, board)
        // Draws are only meaningful while cards remain to come.
        val draws = if (board.size == 5) emptySet() else draws(c1, c2, board, made)
        return HandFeatures(made, draws)
    }

    /**
     * Bucket a whole range by made hand and draw on [board]. [deadMask] marks cards
     * removed in addition to the board.
     */
    fun breakdown(range: HandRange, board: List<Card>, deadMask: Long = 0L): BoardBreakdown {
        // Board cards count as dead, so combos that collide with the board are skipped.
        val dead = deadMask or CardBits.of(board)

        var total = 0.0
        val madeBuckets = HashMap<MadeHand, MutableList<Int>>()
        val drawBuckets = HashMap<DrawType, MutableList<Int>>()

        fun stat(combos: List<Int>) =
            CategoryStat(combos.toIntArray(), combos.sumOf { range.weight(it) } / 100.0)

        for (combo in range.available(dead)) {
            val f = classify(Combos.high(combo), Combos.low(combo), board)
            // A combo may fall in several draw buckets, so draw fractions can sum past 1; made
            // buckets partition the total.
            val w = range.weight(combo) / 100.0
            total += w
            madeBuckets.getOrPut(f.made) { mutableListOf() }.add(combo)
            for (d in f.draws) drawBuckets.getOrPut(d) { mutableListOf() }.add(combo)
        }

        // Buckets are listed in enum order.
        return BoardBreakdown(
            totalWeight = total,
            made = MadeHand.entries.mapNotNull { m -> madeBuckets[m]?.let { m to stat(it) } }.toMap(),
            draws = DrawType.entries.mapNotNull { d -> drawBuckets[d]?.let { d to stat(it) } }.toMap(),
        )
    }

    /**
     * Restrict the range to the combos in [keep], plus every combo of a hand class
     * whose live combos on the board are all in [keep].
     */
    fun keepRange(range: HandRange, keep: Set<Int>, board: List<Card>, deadMask: Long = 0L): HandRange {
        val dead = deadMask or CardBits.of(board)
        // Decide per hand class, not per combo: a class whose live combos are all kept
        // is kept as a whole.
        val winning = HashSet<Int>()
        for (klass in HandClass.ALL) {
            val live = klass.combos().filter { it in range && Combos.mask(it) and dead == 0L }
            // A class with no live combos in the range is never added as a whole.
            if (live.isNotEmpty() && live.all { it in keep }) winning += klass.combos()
        }
        // Dead or out-of-range combos added through winning are dropped unless the range still
        // holds them.
        return range.filter { it in keep || it in winning }
    }

    // --- made hand ---------------------------------------------------------------

    private fun madeHand(c1: Card, c2: Card, board: List<Card>): MadeHand {
        val board7 = CardBits.of(board) or c1.bit or c2.bit
        val value = HandEvaluator.evaluate(board7)
        // On a full board, a hand that only plays the board gets no category from the
        // evaluator; category checks are trusted only when the hole cards contribute.
        val boardOnly = if (board.size == 5) HandEvaluator.evaluate(CardBits.of(board)) else -1
        // Before the river boardOnly is -1, so the category checks run whenever the evaluator
        // never returns -1; on the river they run only if the hole cards change the value.
        val holeMatters = value != boardOnly

        val pocketPair = c1.rank == c2.rank
        val boardRanks = board.map { it.rank }
        val distinctBoard = boardRanks.distinct().sortedDescending()

        if (holeMatters) {
            when (HandCategory.of(value)) {
                HandCategory.STRAIGHT_FLUSH -> return MadeHand.STRAIGHT_FLUSH
                // Quads made by the board alone fall through to the pair checks below.
                HandCategory.FOUR_OF_A_KIND -> if (c1.rank in boardRanks || c2.rank in boardRanks) return MadeHand.QUADS
                HandCategory.FULL_HOUSE -> return MadeHand.FULL_HOUSE
                HandCategory.FLUSH -> return MadeHand.FLUSH
                HandCategory.STRAIGHT -> return MadeHand.STRAIGHT
                else -> {}
            }
        }

        // Sets, trips and pairs count only when a hole card makes them.
        if (pocketPair && c1.rank in boardRanks) return MadeHand.SET
        val c1Hits = boardRanks.count { it == c1.rank }
        val c2Hits = boardRanks.count { it == c2.rank }
        if (!pocketPair && (c1Hits >= 2 || c2Hits >= 2)) return MadeHand.TRIPS
        if (!pocketPair && c1Hits >= 1 && c2Hits >= 1) return MadeHand.TWO_PAIR

        if (pocketPair) {
            // A pocket pair matching a board rank returned SET above, so here it is strictly above
            // or below the top board rank.
            return if (c1.rank > distinctBoard[0]) MadeHand.OVERPAIR else MadeHand.UNDERPAIR
        }

        // Two pair returned above, so at most one hole card pairs the board here.
        val pairedRank = when {
            c1Hits >= 1 -> c1.rank
            c2Hits >= 1 -> c2.rank
            else -> null
        }
        if (pairedRank != null) {
            return when (pairedRank) {
                distinctBoard[0] -> MadeHand.TOP_PAIR
                distinctBoard.getOrNull(1) -> MadeHand.MIDDLE_PAIR
                else -> MadeHand.WEAK_PAIR
            }
        }

        return if (c1.rank == 12 || c2.rank == 12) MadeHand.ACE_HIGH else MadeHand.NOTHING
    }

    // --- draws ---------------------------------------------------------------------

    private fun draws(c1: Card, c2: Card, board: List<Card>, made: MadeHand): Set<DrawType> {
        val out = HashSet<DrawType>()
        val hole = listOf(c1, c2)
        val all = hole + board

        // These comparisons depend on the declaration order of MadeHand.
        if (made > MadeHand.FLUSH || made == MadeHand.STRAIGHT) {
            // Flush draws: a hole card must participate.
            for (suit in 0..3) {
                val holeInSuit = hole.count { it.suit == suit }
                val allInSuit = all.count { it.suit == suit }
                if (holeInSuit >= 1 && allInSuit == 4) out += DrawType.FLUSH_DRAW
                // A backdoor draw needs two more cards, so it exists only on the flop.
                if (holeInSuit >= 1 && allInSuit == 3 && board.size == 3) out += DrawType.BACKDOOR_FLUSH_DRAW
            }
            // A flush draw in any suit removes the backdoor tag, even one from a different suit.
            if (DrawType.FLUSH_DRAW in out) out.remove(DrawType.BACKDOOR_FLUSH_DRAW)
        }

        if (made > MadeHand.STRAIGHT) {
            val allMask = rankMask(all)
            val boardMask = rankMask(board)
            var outs = 0
            // Count the missing ranks that would complete a straight the board alone cannot make;
            // two or more count as OESD, so a double gutshot is also OESD.
            for (r in 0..12) {
                val bit = 1 shl r
                // A rank already held adds nothing to the mask, so it cannot be an out.
                if ((allMask and bit) != 0) continue
                val makes = HandEvaluator.straightTop(allMask or bit) != 0
                // Already available on the board alone means it is not *your* draw.
                val boardAlone = HandEvaluator.straightTop(boardMask or bit) != 0
                if (makes && !boardAlone) outs++
            }
            if (outs >= 2) out += DrawType.OESD
            else if (outs == 1) out += DrawType.GUTSHOT
        }

        if (DrawType.FLUSH_DRAW in out && (DrawType.OESD in out || DrawType.GUTSHOT in out)) {
            out += DrawType.COMBO_DRAW
        }

        val topBoard = board.maxOf { it.rank }
        if ((made == MadeHand.ACE_HIGH || made == MadeHand.NOTHING)
            && c1.rank > topBoard && c2.rank > topBoard
        ) out += DrawType.OVERCARDS

        return out
    }

    private fun rankMask(cards: List<Card>): Int = cards.fold(0) { acc, c -> acc or (1 shl c.rank) }
}
