package com.selrefen.pokercalc.engine

/**
 * Board texture analysis: classifies hole cards on a board by the hand they have made, the draws
 * they still carry and where they sit inside their category, and breaks whole ranges down by
 * those categories.
 */
object BoardAnalysis {

    /**
     * The best hand [c1] and [c2] make on [board], with the draws that hole/board combination still
     * has. [board] is 3, 4 or 5 cards; on a five-card board the draw list is always empty.
     */
    fun classify(c1: Card, c2: Card, board: List<Card>): HandFeatures {
        require(board.size in 3..5) { "Board must have 3 to 5 cards" }

        val made = madeHand(c1, c2, board)
        // The river gets no draws because no cards are left to come.
        val draws = if (board.size == 5) emptySet() else drawTypes(c1, c2, board, made)

        return HandFeatures(made, draws)
    }

    /**
     * Break [range] down on [board] by made hand, draw and strength, skipping combos blocked by
     * [deadMask] or the board. Weights are the range's combo weights divided by 100.
     */
    fun breakdown(range: HandRange, board: List<Card>, deadMask: Long = 0L): BoardBreakdown {
        // The board is folded into the dead mask so that no combo holding a board card is
        // classified.
        val dead = deadMask or CardBits.of(board)

        val madeCombos = HashMap<MadeHand, MutableList<Int>>()
        val drawCombos = HashMap<DrawType, MutableList<Int>>()
        val strengthCombos = HashMap<Strength, MutableList<Int>>()
        // Computed once per board and passed to strength, rather than recomputed for each combo.
        val nutStraightTop = bestStraightTop(board)
        var total = 0.0

        for (combo in range.available(dead)) {
            val c1 = Combos.high(combo)
            val c2 = Combos.low(combo)
            val features = classify(c1, c2, board)
            val weight = range.weight(combo) / 100.0
            total += weight

            // Each combo lands in exactly one made bucket, in any number of draw buckets and in at
            // most one strength bucket. Draw weights can therefore add up to more than total.
            madeCombos.getOrPut(features.made) { mutableListOf() }.add(combo)
            for (draw in features.draws) drawCombos.getOrPut(draw) { mutableListOf() }.add(combo)

            strength(c1, c2, board, features.made, nutStraightTop)?.let {
                strengthCombos.getOrPut(it) { mutableListOf() }.add(combo)
            }
        }

        fun stat(combos: List<Int>): CategoryStat {
            var weight = 0
            for (c in combos) weight += range.weight(c)
            // Int weights are summed first and divided by 100 once.
            return CategoryStat(combos.toIntArray(), weight / 100.0)
        }

        // The maps are built in enum declaration order, and toMap keeps that order for iteration.
        return BoardBreakdown(
            total,
            MadeHand.entries.mapNotNull { hand ->
                madeCombos[hand]?.let { hand to stat(it) }
            }.toMap(),
            DrawType.entries.mapNotNull { draw ->
                drawCombos[draw]?.let { draw to stat(it) }
            }.toMap(),
            Strength.entries.mapNotNull { s ->
                strengthCombos[s]?.let { s to stat(it) }
            }.toMap(),
        )
    }

    /** Top of the best straight that [board] plus any two ranks can make. */
    fun bestStraightTop(board: List<Card>): Int {
        val boardMask = rankMask(board)
        var best = 0
        // b starts at a, so boards that need only one more rank are covered as well.
        for (a in 0 until 13) for (b in a until 13) {
            best = maxOf(best, HandEvaluator.straightTop(boardMask or (1 shl a) or (1 shl b)))
        }
        return best
    }

    /**
     * Where hole cards [c1], [c2] sit inside their category on [board], or null for made hands that
     * are not graded. [nutStraight] is the best straight available on the board, which is what
     * separates a nut straight from a lower one.
     */
    fun strength(
        c1: Card,
        c2: Card,
        board: List<Card>,
        made: MadeHand,
        nutStraight: Int = bestStraightTop(board),
    ): Strength? {
        val boardRanks = board.map { it.rank }.distinct().sortedDescending()

        return when (made) {
            MadeHand.FLUSH -> {
                // Graded by how many higher cards of the flush suit are still unseen.
                val cards = board + c1 + c2
                // Throws if no suit has five cards, so this branch needs made to really be FLUSH.
                val suit = (0..3).first { s -> cards.count { it.suit == s } >= 5 }
                val hole = listOf(c1, c2).filter { it.suit == suit }
                // When no hole card is in the flush suit, the flush is made by the board's cards
                // alone.
                val myHighestInSuit = hole.maxOfOrNull { it.rank } ?: return Strength.WEAKER_FLUSH
                val boardSuited = cards.filter { it.suit == suit }.map { it.rank }.toSet()
                // Counts the ranks above my highest card in the suit that are among neither the
                // board nor my hole cards. Example: with my top suited rank at 10 and 11 among the
                // suited cards, only 12 is unseen, so beatenBy is 1 and the hand is
                // SECOND_NUT_FLUSH.
                val beatenBy = (myHighestInSuit + 1..12).count { it !in boardSuited }
                when {
                    beatenBy == 0 -> Strength.NUT_FLUSH
                    beatenBy == 1 -> Strength.SECOND_NUT_FLUSH
                    else -> Strength.WEAKER_FLUSH
                }
            }

            MadeHand.STRAIGHT -> {
                val mine = HandEvaluator.straightTop(rankMask(board + c1 + c2))
                // A straight that ties the best one available on the board counts as the nuts.
                if (mine >= nutStraight) Strength.NUT_STRAIGHT else Strength.LOWER_STRAIGHT
            }

            MadeHand.SET -> {
                val r = c1.rank // a set always has the pair in the hand
                when (r) {
                    boardRanks.first() -> Strength.TOP_SET
                    boardRanks.last() -> Strength.BOTTOM_SET
                    else -> Strength.MIDDLE_SET
                }
            }

            MadeHand.TWO_PAIR -> {
                val myRanks = setOf(c1.rank, c2.rank)
                when {
                    // boardRanks holds distinct ranks, so a board of a single rank has no second
                    // entry.
                    boardRanks.size >= 2 && myRanks == setOf(boardRanks[0], boardRanks[1]) -> Strength.TOP_TWO
                    boardRanks.first() in myRanks -> Strength.TOP_AND_LOWER
                    else -> Strength.LOWER_TWO
                }
            }

            MadeHand.TOP_PAIR -> {
                // Three kicker levels, by how many unseen ranks beat the kicker.
                val kicker = if (c1.rank == boardRanks.first()) c2.rank else c1.rank
                // Board ranks are skipped because they pair the board rather than outkick.
                // Example: on board ranks 11, 5, 0, a kicker of 10 is beaten only by 12, giving
                // GOOD_KICKER. A kicker of 12 gives TOP_KICKER.
                val betterKickers = (kicker + 1..12).count { it !in boardRanks }
                when {
                    betterKickers == 0 -> Strength.TOP_KICKER
                    betterKickers <= 2 -> Strength.GOOD_KICKER
                    else -> Strength.WEAK_KICKER
                }
            }

            else -> null
        }
    }

    /**
     * Narrow [range] to the combos in [keep], plus every combo of each hand class whose live combos
     * (in the range and not blocked by [deadMask] or [board]) are all in [keep].
     */
    fun keepRange(range: HandRange, keep: Set<Int>, board: List<Card>, deadMask: Long = 0L): HandRange {
        val dead = deadMask or CardBits.of(board)
        val wholeClasses = HashSet<Int>()
        for (hc in HandClass.ALL) {
            val held = hc.combos().filter { range.contains(it) && Combos.mask(it) and dead == 0L }
            // A class counts as whole only when it has at least one live combo in the range and
            // every one is kept. Its blocked combos then pass the filter too.
            if (held.isNotEmpty() && held.all { it in keep }) wholeClasses.addAll(hc.combos().asIterable())
        }
        return range.filter { it in keep || it in wholeClasses }
    }

    /**
     * What hole cards [h1], [h2] make on the flop [b0], [b1], [b2], packed as the made-hand ordinal
     * in the low byte plus one bit per draw, shifted left by 8.
     */
    fun classifyFlop(h1: Int, h2: Int, b0: Int, b1: Int, b2: Int): Int {
        // Cards are ints with the rank above the two low suit bits.
        val r1 = h1 ushr 2
        val r2 = h2 ushr 2
        val board = CardBits.of(b0) or CardBits.of(b1) or CardBits.of(b2)

        val handValue = HandEvaluator.evaluate(board or CardBits.of(h1) or CardBits.of(h2))
        val br0 = b0 ushr 2
        val br1 = b1 ushr 2
        val br2 = b2 ushr 2
        val top = maxOf(br0, br1, br2)
        // How many flop cards share each hole rank, from 0 to 3.
        val c1OnBoard = (br0 == r1).toInt() + (br1 == r1).toInt() + (br2 == r1).toInt()
        val c2OnBoard = (br0 == r2).toInt() + (br1 == r2).toInt() + (br2 == r2).toInt()
        val paired = r1 == r2

        val made = when (HandCategory.of(handValue)) {
            HandCategory.STRAIGHT_FLUSH -> MadeHand.STRAIGHT_FLUSH
            HandCategory.FOUR_OF_A_KIND ->
                if (c1OnBoard <= 0 && c2OnBoard <= 0) pairing(r1, r2, c1OnBoard, c2OnBoard, paired, top, br0, br1, br2) else MadeHand.QUADS
            HandCategory.FULL_HOUSE -> MadeHand.FULL_HOUSE
            HandCategory.FLUSH -> MadeHand.FLUSH
            HandCategory.STRAIGHT -> MadeHand.STRAIGHT
            else -> pairing(r1, r2, c1OnBoard, c2OnBoard, paired, top, br0, br1, br2)
        }

        var draws = 0
        fun add(d: DrawType) { draws = draws or (1 shl d.ordinal) }

        // Flush draws. Gated on the made hand because a player holding a flush has no draws left;
        // this is what stops a flop flush from reading as flush-draw-plus-made.
        if (made > MadeHand.FLUSH || made == MadeHand.STRAIGHT) {
            // The gate above compares MadeHand ordinals, so reordering that enum changes which
            // made hands are checked for draws.
            var flushDraw = false
            var backdoor = false
            for (suit in 0 until 4) {
                val hole = (h1 and 3 == suit).toInt() + (h2 and 3 == suit).toInt()
                // A suit held only by the board is skipped. A monotone flop therefore gives no
                // backdoor draw to a hand without that suit.
                if (hole == 0) continue
                val total = hole + (b0 and 3 == suit).toInt() + (b1 and 3 == suit).toInt() + (b2 and 3 == suit).toInt()
                // Four cards of a suit is a flush draw and three is a backdoor draw. The full draw
                // wins when both occur in different suits.
                if (total == 4) flushDraw = true
                if (total == 3) backdoor = true
            }
            if (flushDraw) add(DrawType.FLUSH_DRAW)
            else if (backdoor) add(DrawType.BACKDOOR_FLUSH_DRAW)
        }

        // Straight draws: count the ranks that would give this hand a higher straight than the
        // board alone would make with the same rank.
        if (made > MadeHand.STRAIGHT) {
            // Outs are the ranks that give this hand a higher straight than the board plus that
            // rank alone, so a card that straightens the board for everyone is not counted.
            // Example: hole ranks 6 and 7 on board ranks 0, 4, 5 have outs at ranks 3 and 8, which
            // reads as an OESD.
            val boardMask = (1 shl br0) or (1 shl br1) or (1 shl br2)
            val myMask = boardMask or (1 shl r1) or (1 shl r2)
            var outs = 0
            for (r in 0 until 13) {
                val bit = 1 shl r
                if (myMask and bit != 0) continue
                if (HandEvaluator.straightTop(myMask or bit) > HandEvaluator.straightTop(boardMask or bit)) outs++
            }
            when {
                outs >= 2 -> add(DrawType.OESD)
                outs == 1 -> add(DrawType.GUTSHOT)
            }
        }

        val straightDraw = (1 shl DrawType.OESD.ordinal) or (1 shl DrawType.GUTSHOT.ordinal)
        // Only a full flush draw plus an OESD or gutshot is a combo draw; a backdoor flush draw
        // never is.
        if (draws and (1 shl DrawType.FLUSH_DRAW.ordinal) != 0 && draws and straightDraw != 0) add(DrawType.COMBO_DRAW)

        // Overcards: both hole cards above the board and nothing made.
        if ((made == MadeHand.ACE_HIGH || made == MadeHand.NOTHING) && r1 > top && r2 > top) {
            add(DrawType.OVERCARDS)
        }

        // The low byte holds the made ordinal. Draw bit i, counted from bit 8, is DrawType ordinal
        // i.
        return made.ordinal or (draws shl 8)
    }

    /** The pair-class rungs of a flop hand that has made no straight or better. */
    private fun pairing(
        r1: Int, r2: Int, c1OnBoard: Int, c2OnBoard: Int, paired: Boolean,
        top: Int, br0: Int, br1: Int, br2: Int,
    ): MadeHand = when {
        // The checks run in order. A pocket pair matching the board returns SET before any other
        // rung, and a board pair matching one hole card returns TRIPS before TWO_PAIR.
        paired && c1OnBoard > 0 -> MadeHand.SET
        !paired && (c1OnBoard >= 2 || c2OnBoard >= 2) -> MadeHand.TRIPS
        !paired && c1OnBoard >= 1 && c2OnBoard >= 1 -> MadeHand.TWO_PAIR
        paired -> if (r1 > top) MadeHand.OVERPAIR else MadeHand.UNDERPAIR
        c1OnBoard >= 1 || c2OnBoard >= 1 -> {
            val pairRank = if (c1OnBoard >= 1) r1 else r2
            var second = -1
            // second ends as the highest board rank below top, or -1 when all three board ranks
            // equal top.
            if (br0 < top) second = maxOf(second, br0)
            if (br1 < top) second = maxOf(second, br1)
            if (br2 < top) second = maxOf(second, br2)
            when (pairRank) {
                top -> MadeHand.TOP_PAIR
                second -> MadeHand.MIDDLE_PAIR
                else -> MadeHand.WEAK_PAIR
            }
        }
        r1 != 12 && r2 != 12 -> MadeHand.NOTHING
        // An ace among the hole cards.
        else -> MadeHand.ACE_HIGH
    }

    private fun madeHand(c1: Card, c2: Card, board: List<Card>): MadeHand {
        val all = CardBits.of(board) or c1.bit or c2.bit
        val withHole = HandEvaluator.evaluate(all)
        // Full evaluated values are compared, not categories. A hole card that lifts a kicker on a
        // five-card board therefore keeps the hand out of PLAYS_BOARD.
        val boardValue = if (board.size == 5) HandEvaluator.evaluate(CardBits.of(board)) else -1

        // On a five-card board the hole cards add nothing to the board's own hand.
        if (withHole == boardValue) return MadeHand.PLAYS_BOARD

        val pocket = c1.rank == c2.rank
        val boardRanks = board.map { it.rank }
        val distinct = boardRanks.distinct().sortedDescending()

        when (HandCategory.of(withHole)) {
            HandCategory.STRAIGHT_FLUSH -> return MadeHand.STRAIGHT_FLUSH
            // Quads count only when a hole card's rank is on the board; otherwise the quads are the
            // board's and the hand is graded by its pairing below.
            HandCategory.FOUR_OF_A_KIND -> if (boardRanks.contains(c1.rank) || boardRanks.contains(c2.rank))
                return MadeHand.QUADS
            HandCategory.FULL_HOUSE -> return MadeHand.FULL_HOUSE
            HandCategory.FLUSH -> return MadeHand.FLUSH
            HandCategory.STRAIGHT -> return MadeHand.STRAIGHT
            else -> {}
        }

        // Below a straight the hand is graded by how its ranks pair with the board.
        if (pocket && boardRanks.contains(c1.rank)) return MadeHand.SET

        val c1OnBoard = boardRanks.count { it == c1.rank }
        val c2OnBoard = boardRanks.count { it == c2.rank }
        // This needs a board pair that matches one hole card.
        if (!pocket && (c1OnBoard >= 2 || c2OnBoard >= 2)) return MadeHand.TRIPS
        if (!pocket && c1OnBoard >= 1 && c2OnBoard >= 1) return MadeHand.TWO_PAIR

        // A pocket pair equal to distinct[0] has already returned as SET.
        if (pocket) return if (c1.rank > distinct[0]) MadeHand.OVERPAIR else MadeHand.UNDERPAIR

        val pairRank = when {
            c1OnBoard >= 1 -> c1.rank
            c2OnBoard >= 1 -> c2.rank
            else -> null
        }
        if (pairRank != null) {
            // Top pair matches the highest board rank, middle pair the second-highest distinct rank;
            // anything lower is a weak pair.
            return when {
                pairRank == distinct[0] -> MadeHand.TOP_PAIR
                distinct.getOrNull(1)?.let { pairRank == it } == true -> MadeHand.MIDDLE_PAIR
                else -> MadeHand.WEAK_PAIR
            }
        }

        // No pair: an ace among the hole cards makes it ace-high.
        if (c1.rank == 12 || c2.rank == 12) return MadeHand.ACE_HIGH
        return MadeHand.NOTHING
    }

    private fun drawTypes(c1: Card, c2: Card, board: List<Card>, made: MadeHand): Set<DrawType> {
        val out = HashSet<DrawType>()
        val hole = listOf(c1, c2)
        val all = hole + board

        // Flush draws only make sense when the flush is not already made.
        if (made > MadeHand.FLUSH || made == MadeHand.STRAIGHT) {
            for (suit in 0..3) {
                val heldHere = hole.count { it.suit == suit }
                // This counts hole cards as well as board cards.
                val onBoard = all.count { it.suit == suit }
                if (heldHere >= 1 && onBoard == 4) out.add(DrawType.FLUSH_DRAW)
                // Backdoor draws exist only on the flop. On the turn a single card is left to
                // come, so three of a suit cannot complete.
                if (heldHere >= 1 && onBoard == 3 && board.size == 3)
                    out.add(DrawType.BACKDOOR_FLUSH_DRAW)
            }
            // A flush draw supersedes any backdoor flush draw.
            if (DrawType.FLUSH_DRAW in out) out.remove(DrawType.BACKDOOR_FLUSH_DRAW)
        }

        // OESD vs gutshot: count the missing ranks that would give this hand a higher straight than
        // the board alone would make with the same rank. Two or more = OESD, one = gutshot.
        if (made > MadeHand.STRAIGHT) {
            // Outs are counted the same way as in classifyFlop. A double gutshot also has two out
            // ranks, so it reads as an OESD.
            val have = rankMask(all)
            val was = rankMask(board)
            var outs = 0
            for (r in 0 until 13) {
                if (have and (1 shl r) != 0) continue
                if (HandEvaluator.straightTop(have or (1 shl r)) > HandEvaluator.straightTop(was or (1 shl r)))
                    outs++
            }
            when {
                outs >= 2 -> out.add(DrawType.OESD)
                outs == 1 -> out.add(DrawType.GUTSHOT)
            }
        }

        if (DrawType.FLUSH_DRAW in out && (DrawType.OESD in out || DrawType.GUTSHOT in out))
            out.add(DrawType.COMBO_DRAW)

        // Overcards: both hole cards above the board and nothing made.
        val topBoard = board.maxOf { it.rank }
        val nothingMade = made == MadeHand.ACE_HIGH || made == MadeHand.NOTHING
        if (nothingMade && c1.rank > topBoard && c2.rank > topBoard) out.add(DrawType.OVERCARDS)

        return out
    }

    private fun rankMask(cards: List<Card>): Int {
        var m = 0
        for (c in cards) m = m or (1 shl c.rank)
        return m
    }

    private fun Boolean.toInt() = if (this) 1 else 0
}
