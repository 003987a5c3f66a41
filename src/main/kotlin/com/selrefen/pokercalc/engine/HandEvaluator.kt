package com.selrefen.pokercalc.engine

/**
 * Rank-only evaluator for 5/6/7-card hands (no suits beyond flush detection).
 * Each hand maps to a single comparable `Int`: `category shl 20`
 * plus up to five 4-bit tiebreak ranks, in descending significance. Two evaluations of the
 * same hand are always equal; of different hands, bigger means stronger.
 */
object HandEvaluator {
    /** Left shift that places a [HandCategory] ordinal in the high bits of a score. */
    const val CATEGORY_SHIFT = 20

    private const val RANK_MASK = 0x1FFF
    private const val WHEEL = 0x100F  // A + 5 + 4 + 3 + 2

    /** Indexed by 13-bit rank mask -> highest straight's top rank plus 1; 0 = none. */
    private val STRAIGHT_TOP: IntArray = buildStraightTop()

    private fun buildStraightTop(): IntArray {
        val table = IntArray(RANK_MASK + 1)
        for (mask in table.indices) {
            var top = -1
            // Scanning down from the ace finds the highest run first, e.g. T..A stores 13.
            for (hi in 12 downTo 4) {
                val run = 0b11111 shl (hi - 4)
                if (mask and run == run) { top = hi; break }
            }
            // The wheel only counts when no higher run exists. Its top is 3 (the 5), stored as 4
            // because 0 means no straight.
            if (top < 0 && mask and WHEEL == WHEEL) top = 3  // wheel: lowest card is the ace
            table[mask] = top + 1
        }
        return table
    }

    /** Score for 5, 6, or 7 cards. Throws unless the cards make 5..7 distinct cards. */
    fun evaluate(cards: Iterable<Card>): Int {
        val mask = CardBits.of(cards)
        require(java.lang.Long.bitCount(mask) in 5..7) { "Evaluator needs 5..7 distinct cards, got $cards" }
        return evaluate(mask)
    }

    /** Fast path over a pre-built [CardBits] mask. */
    fun evaluate(hand: Long): Int {
        val c = (hand and 0x1FFF).toInt()
        val d = ((hand ushr 16) and 0x1FFF).toInt()
        val h = ((hand ushr 32) and 0x1FFF).toInt()
        val s = ((hand ushr 48) and 0x1FFF).toInt()

        val flush = when {
            c.countOneBits() >= 5 -> c
            d.countOneBits() >= 5 -> d
            h.countOneBits() >= 5 -> h
            s.countOneBits() >= 5 -> s
            else -> 0
        }
        // With at most seven cards, a flush leaves too few off-suit cards for quads or a full
        // house. Returning here cannot hide a stronger hand, and only one suit can hold five.
        if (flush != 0) {
            val sf = STRAIGHT_TOP[flush]
            return if (sf != 0) {
                (HandCategory.STRAIGHT_FLUSH.ordinal shl CATEGORY_SHIFT) or ((sf - 1) shl 16)
            } else {
                (HandCategory.FLUSH.ordinal shl CATEGORY_SHIFT) or topRanks(flush, 5)
            }
        }

        // Bit-sliced rank counters over the 13 ranks: ones = odd count, twos/fours = count bits.
        var ones = c
        var twos = 0
        var fours = 0
        // Adds each suit into per-rank counters: ones is bit 0 and twos is bit 1, while fours is
        // set only at count 4.
        var carry = ones and d; ones = ones xor d; fours = fours or (twos and carry); twos = twos xor carry
        carry = ones and h; ones = ones xor h; fours = fours or (twos and carry); twos = twos xor carry
        carry = ones and s; ones = ones xor s; fours = fours or (twos and carry); twos = twos xor carry
        val all = (c or d or h or s) and RANK_MASK

        if (fours != 0) {
            val q = highBit(fours)
            // Five distinct cards guarantee another rank beside the quads, so the mask is nonzero.
            val kicker = highBit(all xor (1 shl q))
            return (HandCategory.FOUR_OF_A_KIND.ordinal shl CATEGORY_SHIFT) or (q shl 16) or (kicker shl 12)
        }
        // Count 3 has ones and twos set. Count 2 has twos only, so pairs exclude trips.
        val trips = ones and twos
        val pairs = twos and ones.inv()
        if (trips != 0) {
            // Best full house: top trip over the best remaining pair-or-trip (cards make two sets).
            val t = highBit(trips)
            // A second trips rank counts as the pair, e.g. KKK QQQ 2 scores kings full of queens.
            val rest = (trips xor (1 shl t)) or pairs
            if (rest != 0) {
                return (HandCategory.FULL_HOUSE.ordinal shl CATEGORY_SHIFT) or (t shl 16) or (highBit(rest) shl 12)
            }
        }
        val straight = STRAIGHT_TOP[all]
        if (straight != 0) return (HandCategory.STRAIGHT.ordinal shl CATEGORY_SHIFT) or ((straight - 1) shl 16)

        if (trips != 0) {
            val t = highBit(trips)
            return (HandCategory.THREE_OF_A_KIND.ordinal shl CATEGORY_SHIFT) or (t shl 16) or (topRanks(all xor (1 shl t), 2) shl 8)
        }
        if (pairs != 0) {
            val p1 = highBit(pairs)
            val lower = pairs xor (1 shl p1)
            if (lower != 0) {
                val p2 = highBit(lower)
                // In a three-pair hand, the third pair's rank can be the kicker.
                val kicker = highBit(all and ((1 shl p1) or (1 shl p2)).inv())
                return (HandCategory.TWO_PAIR.ordinal shl CATEGORY_SHIFT) or (p1 shl 16) or (p2 shl 12) or (kicker shl 8)
            }
            // Tiebreaks fill 4-bit slots from bit 16 down, so kickers occupy bits 4..15 here.
            return (HandCategory.ONE_PAIR.ordinal shl CATEGORY_SHIFT) or (p1 shl 16) or (topRanks(all xor (1 shl p1), 3) shl 4)
        }
        return (HandCategory.HIGH_CARD.ordinal shl CATEGORY_SHIFT) or topRanks(all, 5)
    }

    /** Top rank (0..12) plus 1 of the highest straight inside a 13-bit rank mask, or 0 if no straight. */
    internal fun straightTop(rankMask: Int): Int = STRAIGHT_TOP[rankMask and RANK_MASK]

    /** Index of the highest set bit. Caller guarantees [mask] != 0. */
    private fun highBit(mask: Int): Int = 31 - mask.countLeadingZeroBits()

    /** The [n] highest set bits of [mask], descending by significance, packed as 4-bit ranks. */
    private fun topRanks(mask: Int, n: Int): Int {
        var m = mask
        var value = 0
        repeat(n) {
            val r = highBit(m)
            value = (value shl 4) or r
            m = m xor (1 shl r)
        }
        return value
    }
}
