package com.selrefen.pokercalc.engine

/**
 * Omaha evaluation: best 5 cards using exactly 2 of 4–6 hole cards and
 * exactly 3 of the 5 board cards.
 */
object OmahaEvaluator {

    /**
     * Indexed by hole-card count up to 6; entry n lists the C(n, 2) index pairs.
     */
    private val HOLE_PAIRS = Array(7) { n ->
        buildList {
            for (a in 0 until n) for (b in a + 1 until n) add(intArrayOf(a, b))
        }.toTypedArray()
    }

    /** The ten ways to choose 3 cards on the board. */
    val BOARD_TRIPLES = buildList {
        for (a in 0 until 5) for (b in a + 1 until 5) for (c in b + 1 until 5) {
            add(intArrayOf(a, b, c))
        }
    }.toTypedArray()

    /** `C(holeCards, 2)` — 6 pairs for a 4-card hand, 10 for 5, 15 for 6. */
    fun pairCount(holeCards: Int): Int = holeCards * (holeCards - 1) / 2

    /**
     * The max [HandEvaluator.evaluate] over every hole-pair × board-triple
     * combination of pre-built masks.
     */
    fun best(holePairs: LongArray, boardTriples: LongArray): Int {
        // Stays 0 when either array is empty.
        var best = 0
        // A 4-card hand checks 6 × 10 = 60 five-card masks, a 6-card hand 150.
        for (hp in holePairs) for (bt in boardTriples) {
            val v = HandEvaluator.evaluate(hp or bt)
            if (v > best) best = v
        }
        return best
    }

    /**
     * Writes the pair masks of a hole hand whose card bits start at [offset]
     * in [holeBits].
     */
    fun fillHolePairs(holeBits: LongArray, offset: Int, holeCards: Int, out: LongArray) {
        // out needs pairCount(holeCards) entries; holeCards must be 0 to 6 to index HOLE_PAIRS.
        for ((i, p) in HOLE_PAIRS[holeCards].withIndex()) {
            out[i] = holeBits[offset + p[0]] or holeBits[offset + p[1]]
        }
    }

    /** Writes the [BOARD_TRIPLES] masks of a board. `out` must hold 10 entries. */
    fun fillBoardTriples(boardBits: LongArray, out: LongArray) {
        for ((i, t) in BOARD_TRIPLES.withIndex()) {
            out[i] = boardBits[t[0]] or boardBits[t[1]] or boardBits[t[2]]
        }
    }

    /** Evaluates an Omaha hand given as card lists. */
    fun evaluate(hole: List<Card>, board: List<Card>): Int {
        // Five board cards are required because BOARD_TRIPLES indexes positions 0 to 4.
        require(hole.size in 4..6 && board.size == 5) { "Omaha needs 4 to 6 hole and 5 board cards" }
        val holeBits = LongArray(hole.size) { hole[it].bit }
        val boardBits = LongArray(5) { board[it].bit }
        val pairs = LongArray(pairCount(hole.size))
        fillHolePairs(holeBits, 0, hole.size, pairs)
        val triples = LongArray(10)
        fillBoardTriples(boardBits, triples)
        return best(pairs, triples)
    }
}
