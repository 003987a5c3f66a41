/*
 * Computes each player's pot equity for a Hold'em or Omaha deal, either by enumerating every hand
 * assignment and board or by random sampling. calculate first turns Hold'em ranges with one live
 * combo into fixed cards. Setup then validates the request and derives the remaining deck,
 * missing-card counts and a cost bound, which methodFor compares with the settings budget. Exact
 * and MonteCarlo each fill a Showdown with hole masks and board bits, score it, and feed the
 * values into a Tally. The Tally accumulates wins, ties, pot shares, hand categories and per-combo
 * range statistics. Both runners report partial Tally results through onProgress and stop when it
 * returns false.
 */
package com.selrefen.pokercalc.engine

import kotlin.random.Random

/**
 * Калькулятор эквити: точный перебор, если его оценённая стоимость укладывается
 * в бюджет настроек, иначе Монте-Карло.
 *
 * Итерация Монте-Карло:
 *   1. Выбираем комбинацию из диапазона каждого игрока с диапазоном.
 *   2. Если комбинации пересеклись — итерация отбрасывается (rejection sampling).
 *   3. Достаём недостающие карты рук из оставшейся колоды.
 *   4. Достаём недостающие карты борда.
 *   5. Оцениваем все руки, фиксируем распределение победителя.
 *
 * При заданном seed Монте-Карло детерминирован.
 */
class EquityCalculator {

    /**
     * @param request описание раздачи
     * @param settings бюджет и параметры сэмплирования
     * @param onProgress периодически вызывается с промежуточным результатом;
     *                   возврат `false` прерывает расчёт.
     */
    fun calculate(
        request: EquityRequest,
        settings: EquitySettings = EquitySettings(),
        onProgress: (EquityResult) -> Boolean = { true },
    ): EquityResult {
        // Collapsing runs before Setup, so a collapsed range is validated and counted as a known
        // hand; this can make allKnown true and lower the cost that methodFor sees.
        val setup = Setup(collapseSingleComboRanges(request))
        return if (methodFor(setup, settings) == EquityMethod.EXACT) {
            // The exact result is returned as Tally built it; only the sampling branch passes its
            // results through symmetrized(request).
            Exact(setup, settings, onProgress).run()
        } else {
            // Each partial result is passed through symmetrized before the caller's callback sees
            // it, and the callback's Boolean decides whether sampling continues; the final result
            // is transformed the same way.
            MonteCarlo(setup, settings) { trial -> onProgress(trial.symmetrized(request)) }.run()
                .symmetrized(request)
        }
    }

    /** Метод, который выберет калькулятор для этого запроса и настроек. */
    fun plan(request: EquityRequest, settings: EquitySettings = EquitySettings()): EquityMethod =
        methodFor(Setup(collapseSingleComboRanges(request)), settings)

    /**
     * Выбирает точный перебор, если его оценённая стоимость не превышает
     * [EquitySettings.maxExactEvaluations].
     */
    private fun methodFor(setup: Setup, settings: EquitySettings): EquityMethod {
        // Omaha с неизвестными картами считается только сэмплированием.
        if (setup.game.isOmaha && !setup.allKnown) return EquityMethod.MONTE_CARLO
        // Past the Omaha check, every player with unknown cards is a Hold'em player, so the next
        // line's two cards per unknown player is their hole-card count.
        if (setup.unknownPlayers > MAX_EXACT_UNKNOWN_PLAYERS) return EquityMethod.MONTE_CARLO
        // Counts boards by choosing the missing board cards from the deck minus the cards unknown
        // hands will take. Example: two empty Hold'em hands, empty board, no dead cards: C(52 − 4,
        // 5) = C(48, 5) = 1,712,304.
        val boards = combinations(setup.deck.size - 2 * setup.unknownPlayers, setup.boardMissing)
        // In Omaha, score checks every hole pair against each of the 10 board triples, hence
        // pairCount × 10 evaluations per player; Hold'em needs one evaluation per player.
        val evalsPerPlayer = if (setup.game.isOmaha) OmahaEvaluator.pairCount(setup.holeN) * 10L else 1L
        // assignmentBound is a Double, so the product is a Double and cannot overflow. Example:
        // two empty Hold'em hands on an empty board: 1326 × 1326 × 1,712,304 × 2 ≈ 6.0e12.
        val exactCost = setup.assignmentBound * boards * setup.n * evalsPerPlayer
        return if (exactCost <= settings.maxExactEvaluations) EquityMethod.EXACT else EquityMethod.MONTE_CARLO
    }

    /**
     * Диапазон Хольдема, в котором с учётом занятых карт жива лишь одна комбинация,
     * заменяется конкретными картами этой комбинации.
     */
    private fun collapseSingleComboRanges(request: EquityRequest): EquityRequest {
        // Omaha requests and requests without ranges are returned as the same object.
        if (request.game != GameType.HOLDEM || request.players.none { it is PlayerHand.Range }) return request
        // Occupied cards are the board, the dead cards and every given hole card, folded players'
        // included; other ranges are not counted here.
        val fixed = request.players.fold(CardBits.of(request.board) or CardBits.of(request.dead)) { acc, player ->
            if (player is PlayerHand.Cards) acc or CardBits.of(player.cards) else acc
        }
        val players = request.players.map { player ->
            if (player is PlayerHand.Range) {
                val live = player.range.available(fixed)
                // Only exactly one live combo is replaced. Zero or several leave the range as it
                // is; an empty range is reported later by the runner as EMPTY_RANGE.
                if (live.size == 1) {
                    PlayerHand.Cards(listOf(Combos.high(live[0]), Combos.low(live[0])))
                } else {
                    player
                }
            } else {
                player
            }
        }
        return request.copy(players = players)
    }

    /** Проверенный запрос и его производные данные, общие для обоих расчётчиков. */
    private class Setup(val request: EquityRequest) {
        val game: GameType = request.game
        val n: Int = request.players.size
        val holeN: Int = game.holeCards
        val folded: BooleanArray = BooleanArray(n) { request.folded.contains(it) }
        /**
         * missing counts hole cards still to deal to an active Cards player; range players and
         * folded players get 0, so a folded incomplete hand is never filled. coerceAtMost keeps it
         * non-negative before the hole-card check runs. Example: holeCards 2 with one card given
         * gives 1.
         */
        val missing: IntArray = IntArray(n) { i ->
            val hand = request.players[i]
            if (hand is PlayerHand.Cards && !folded[i]) game.holeCards - hand.cards.size.coerceAtMost(holeN)
            else 0
        }
        val fixedMask: Long
        val deck: IntArray
        val allKnown: Boolean
        val boardMissing: Int
        val unknownPlayers: Int
        val assignmentBound: Double

        init {
            // Indices outside 0 until n match no player, so they are not counted as folded; at
            // least two players must stay active.
            val foldedCount = request.folded.count { it in 0 until n }
            if (n - foldedCount < 2) throw EquityException(EquityException.Reason.TOO_FEW_PLAYERS)
            if (n > game.maxPlayers) throw EquityException(EquityException.Reason.TOO_MANY_PLAYERS)
            if (request.board.size > 5) throw EquityException(EquityException.Reason.TOO_MANY_BOARD_CARDS)

            var mask = 0L
            // take adds a card to the mask and rejects one already taken; board and dead cards
            // report player −1, hole cards the player's index.
            fun take(card: Card, player: Int) {
                if (mask and card.bit != 0L) throw EquityException(EquityException.Reason.DUPLICATE_CARD, player)
                mask = mask or card.bit
            }
            request.board.forEach { take(it, -1) }
            request.dead.forEach { take(it, -1) }

            // cardsNeeded totals every card a full deal still takes: missing board cards, missing
            // hole cards of active players, and two per range, folded ranges included.
            var cardsNeeded = 5 - request.board.size
            request.players.forEachIndexed { i, hand ->
                when (hand) {
                    is PlayerHand.Cards -> {
                        if (hand.cards.size > holeN) throw EquityException(EquityException.Reason.TOO_MANY_HOLE_CARDS, i)
                        // Folded players' given cards are taken too, so they leave the deck.
                        hand.cards.forEach { take(it, i) }
                        cardsNeeded += missing[i]
                    }
                    is PlayerHand.Range -> {
                        if (game != GameType.HOLDEM) throw EquityException(EquityException.Reason.RANGE_NOT_SUPPORTED, i)
                        cardsNeeded += 2
                    }
                }
            }
            fixedMask = mask
            boardMissing = 5 - request.board.size

            // Колода — все карты, не занятые бордом, мёртвыми и известными картами игроков.
            deck = (0 until Card.DECK_SIZE).filter { CardBits.of(it) and mask == 0L }.toIntArray()
            // This check guarantees that the Monte-Carlo draw loops, which retry random cards
            // until they hit a free one, always find one.
            if (cardsNeeded > deck.size) throw EquityException(EquityException.Reason.NOT_ENOUGH_CARDS)

            // A folded Cards player has missing 0 and so counts as known; every range player
            // counts as unknown.
            val knownFlags = BooleanArray(n) { i ->
                request.players[i] is PlayerHand.Cards && missing[i] == 0
            }
            allKnown = knownFlags.all { it }
            // The bound below multiplies each player's choices and ignores overlaps between them.
            // Example: a range with 6 live combos plus a player missing 2 cards from a 48-card
            // deck gives 6 × C(48,2) = 6 × 1128 = 6768.
            unknownPlayers = knownFlags.count { !it }
            // Верхняя оценка числа способов раздать руки всем игрокам.
            assignmentBound = request.players.indices.fold(1.0) { acc, i ->
                acc * when (val hand = request.players[i]) {
                    is PlayerHand.Cards -> combinations(deck.size, missing[i]).toDouble()
                    is PlayerHand.Range -> hand.range.available(mask).size.toDouble()
                }
            }
        }
    }

    /** Накопленные итоги шоудаунов. Доли банка считаются в единицах [SHARE_UNIT]. */
    private class Tally(val n: Int) {
        /**
         * Per-player counters in weight units: wins are outright wins, ties are split pots, and
         * shares sums pot fractions in SHARE_UNIT units.
         */
        val wins = LongArray(n)
        val ties = LongArray(n)
        val shares = LongArray(n)
        /**
         * Flat n × CATEGORY_COUNT array; player p's histogram occupies indices p*9 through p*9+8.
         */
        val categories = LongArray(n * CATEGORY_COUNT)
        /**
         * samples counts recorded showdowns and totalWeight sums their weights; they differ only
         * when Exact records weights other than 1.
         */
        var samples = 0L
        var totalWeight = 0L

        /** Доли каждого игрока в последнем записанном шоудауне. */
        val trialShares = LongArray(n)

        /**
         * Negative values mark folded players and are skipped; the highest value wins, and equal
         * highest values split the pot.
         */
        fun record(values: IntArray, weight: Long = 1L) {
            // Cleared first so that non-winners read 0 when the runners credit range combos from
            // trialShares.
            trialShares.fill(0L)
            var best = -1
            var count = 0
            for (p in 0 until n) {
                val v = values[p]
                if (v < 0) continue
                // Старшие биты значения руки — её категория.
                categories[p * CATEGORY_COUNT + (v ushr HandEvaluator.CATEGORY_SHIFT)] += weight
                if (v > best) {
                    best = v
                    count = 1
                } else if (v == best) {
                    count++
                }
            }
            // A single best hand: the first player holding it takes the whole unit, and break ends
            // the scan because no one else can match it.
            if (count == 1) {
                for (p in 0 until n) {
                    if (values[p] == best) {
                        wins[p] += weight
                        shares[p] += SHARE_UNIT * weight
                        trialShares[p] = SHARE_UNIT
                        break
                    }
                }
            } else {
                // Split pot. Example: a three-way tie gives 2520 / 3 = 840 to each tied player,
                // and each is counted as a tie, not a win.
                val share = SHARE_UNIT / count
                for (p in 0 until n) {
                    if (values[p] == best) {
                        ties[p] += weight
                        shares[p] += share * weight
                        trialShares[p] = share
                    }
                }
            }
            samples += 1L
            totalWeight += weight
        }

        // Статистика по комбинациям для игроков с диапазоном.
        var rangeSamples = arrayOfNulls<LongArray>(n)
        var rangeShares = arrayOfNulls<LongArray>(n)

        fun result(method: EquityMethod, complete: Boolean): EquityResult {
            // coerceAtLeast(1.0) avoids dividing by zero before any showdown. Example: weight 2
            // made of one outright win (2520) and one two-way tie (1260) gives equity 3780 / (2 ×
            // 2520) = 0.75, win 0.5, tie 0.5.
            val s = totalWeight.toDouble().coerceAtLeast(1.0)
            val players = List(n) { p ->
                PlayerEquity(
                    shares[p] / (s * SHARE_UNIT),
                    wins[p] / s,
                    ties[p] / s,
                    List(CATEGORY_COUNT) { categories[p * CATEGORY_COUNT + it] / s },
                )
            }
            // The arrays are copied, so a returned result does not change while the runner keeps
            // recording.
            val breakdowns = List(n) { p ->
                rangeSamples[p]?.let { RangeBreakdown(it.copyOf(), rangeShares[p]!!.copyOf()) }
            }
            return EquityResult(players, samples, method, complete, breakdowns)
        }
    }

    /** Оценка рук всех игроков на готовом борде. */
    private class Showdown(private val setup: Setup) {
        /**
         * Last scored value per player, −1 for folded players; Tally.record reads it directly.
         */
        val values = IntArray(setup.n)

        // Все тройки карт борда: 5C3 = 10.
        private val triples = LongArray(10)
        /**
         * Hold'em scoring uses holeMasks, each player's whole hand as one mask. Omaha uses
         * holeBits, with holeN single-card slots per player, to build holePairs.
         */
        val holeMasks = LongArray(setup.n)
        val holeBits = LongArray(setup.n * setup.holeN)
        private val holePairs = Array(setup.n) { LongArray(OmahaEvaluator.pairCount(setup.holeN)) }

        /**
         * Must run after holeBits change and before an Omaha score, since score reads only the
         * cached pairs.
         */
        fun prepareOmahaPairs() {
            for (p in 0 until setup.n) {
                OmahaEvaluator.fillHolePairs(holeBits, p * setup.holeN, setup.holeN, holePairs[p])
            }
        }

        /**
         * All five entries of boardBits must be filled before scoring.
         */
        fun score(boardBits: LongArray) {
            if (setup.game == GameType.HOLDEM) {
                val board = boardBits[0] or boardBits[1] or boardBits[2] or boardBits[3] or boardBits[4]
                for (p in 0 until setup.n) {
                    values[p] = if (setup.folded[p]) -1 else HandEvaluator.evaluate(board or holeMasks[p])
                }
            } else {
                OmahaEvaluator.fillBoardTriples(boardBits, triples)
                for (p in 0 until setup.n) {
                    values[p] = if (setup.folded[p]) -1 else OmahaEvaluator.best(holePairs[p], triples)
                }
            }
        }
    }

    companion object {
        /** Верхняя граница поддерживаемого числа игроков. */
        const val MAX_PLAYERS = 10

        /** При большем числе игроков с неизвестными картами точный перебор не рассматривается. */
        private const val MAX_EXACT_UNKNOWN_PLAYERS = 3

        /**
         * A hand value shifted right by HandEvaluator.CATEGORY_SHIFT must fall in 0..8 to stay
         * inside its player's slice of categories.
         */
        private const val CATEGORY_COUNT = 9

        /** Единица доли банка, делящаяся нацело на любое число игроков до 10. */
        private const val SHARE_UNIT = 2520L

        /** Сколько итераций подряд можно отбросить, прежде чем признать диапазоны несовместными. */
        private const val MAX_CONSECUTIVE_REJECTS = 200_000

        /** Взвешенный выбор индекса бинарным поиском по кумулятивной сумме весов. */
        private fun pickWeighted(cumulative: IntArray, random: Random): Int {
            // Draws r uniformly from [0, total) and binary-searches for the first index whose
            // cumulative weight exceeds r. Example: weights 1, 3, 2 give cumulative 1, 4, 6; r = 0
            // picks 0, r = 1..3 picks 1, and r = 4..5 picks 2.
            val r = random.nextInt(cumulative[cumulative.size - 1])
            var lo = 0
            var hi = cumulative.size - 1
            while (lo < hi) {
                val mid = (lo + hi) ushr 1
                if (cumulative[mid] > r) hi = mid else lo = mid + 1
            }
            return lo
        }

        fun combinations(n: Int, k: Int): Long {
            // Out-of-range k gives 0; k = 0 skips the loop and gives 1.
            if (k < 0 || k > n) return 0
            var result = 1L
            // Each intermediate value is itself a binomial coefficient, so the division is exact.
            // Example: C(5,3) runs 3, then 3×4/2 = 6, then 6×5/3 = 10.
            for (i in 1..k) result = result * (n - k + i) / i
            return result
        }
    }

    // ─── Точный расчёт перебором ─────────────────────────────────────────────────

    private class Exact(
        val setup: Setup,
        val settings: EquitySettings,
        val onProgress: (EquityResult) -> Boolean,
    ) {
        private val n = setup.n
        private val tally = Tally(n)
        private val showdown = Showdown(setup)
        private val boardBits = LongArray(5)
        /**
         * Number of fixed board cards; enumerated cards fill boardBits from this slot onward.
         */
        private val known = setup.request.board.size

        /**
         * Set when onProgress returns false; both recursive loops check it and unwind.
         */
        private var cancelled = false
        private var sinceProgress = 0L

        // Варианты рук каждого игрока: маски карт, их веса и, для диапазонов,
        // номера комбинаций для отчёта по диапазону.
        private val options = arrayOfNulls<LongArray>(n)
        /**
         * The given cards; assign ORs them with the chosen option to form each hole mask.
         */
        private val knownMasks = LongArray(n)
        private val optionWeights = arrayOfNulls<IntArray>(n)
        private val optionCombos = arrayOfNulls<IntArray>(n)
        /**
         * Each player's current option index, so enumerateBoards can credit the right range combo.
         */
        private val chosen = IntArray(n)

        fun run(): EquityResult {
            val request = setup.request
            request.board.forEachIndexed { i, card -> boardBits[i] = card.bit }

            request.players.forEachIndexed { p, hand ->
                when (hand) {
                    is PlayerHand.Cards -> {
                        knownMasks[p] = CardBits.of(hand.cards)
                        if (setup.game.isOmaha) {
                            hand.cards.forEachIndexed { i, card -> showdown.holeBits[p * setup.holeN + i] = card.bit }
                        }
                        // Missing 0 is one empty option, 1 is any single deck card, and 2 is every
                        // pair from the deck. Omaha reaches exact enumeration only with no card
                        // missing, so the else branch always builds Hold'em pairs.
                        val combos = when (setup.missing[p]) {
                            0 -> longArrayOf(0L)
                            1 -> LongArray(setup.deck.size) { CardBits.of(setup.deck[it]) }
                            else -> holdemCombosFrom(setup.deck)
                        }
                        options[p] = combos
                        optionWeights[p] = IntArray(combos.size) { 1 }
                    }
                    is PlayerHand.Range -> {
                        // Combos that hit the board, dead cards or given hole cards are dropped
                        // here; overlaps between players are pruned in assign.
                        val available = hand.range.available(setup.fixedMask)
                        if (available.isEmpty()) {
                            throw EquityException(EquityException.Reason.EMPTY_RANGE, p)
                        }
                        options[p] = LongArray(available.size) { Combos.mask(available[it]) }
                        optionWeights[p] = IntArray(available.size) { hand.range.weight(available[it]) }
                        optionCombos[p] = available
                        // A folded range still limits other players' cards but gets no breakdown.
                        if (!setup.folded[p]) {
                            tally.rangeSamples[p] = LongArray(Combos.COUNT)
                            tally.rangeShares[p] = LongArray(Combos.COUNT)
                        }
                    }
                }
            }
            // Omaha gets here only with every hand given, so hole pairs are built once for the
            // whole run.
            if (setup.game.isOmaha) showdown.prepareOmahaPairs()

            assign(player = 0, used = setup.fixedMask, weight = 1)
            // No assignment survived overlap pruning, so the hands cannot be dealt together.
            if (!cancelled && tally.totalWeight == 0L) throw EquityException(EquityException.Reason.RANGES_CONFLICT)

            val result = tally.result(EquityMethod.EXACT, complete = !cancelled)
            // A cancelled run returns its partial result marked incomplete and makes no final
            // callback; a finished run reports once more and ignores the answer.
            if (!cancelled) onProgress(result)
            return result
        }

        /** Раздаём каждому игроку одну из возможных рук; последний шаг ведёт к шоудауну. */
        private fun assign(player: Int, used: Long, weight: Long) {
            if (player == n) {
                // Every player now holds cards; the board is enumerated with the product of their
                // option weights.
                enumerateBoards(start = 0, depth = 0, used = used, weight = weight)
                return
            }
            val options = options[player]!!
            val optionWeights = optionWeights[player]!!
            for (i in options.indices) {
                if (cancelled) return
                val mask = options[i]
                // Overlapping cards already used by fixed cards or an earlier player; skipping
                // here is how conflicting combos are pruned.
                if (mask and used != 0L) continue
                showdown.holeMasks[player] = knownMasks[player] or mask
                chosen[player] = i
                // Weights multiply along the path; for example, range combos weighted 2 and 3 give
                // that deal weight 6.
                assign(player + 1, used or mask, weight * optionWeights[i])
            }
        }

        /** Перебор оставшихся карт борда комбинациями. */
        private fun enumerateBoards(start: Int, depth: Int, used: Long, weight: Long) {
            // With a full board, each tracked range combo is credited with the deal's weight and
            // with the player's share times that weight.
            if (depth == setup.boardMissing) {
                showdown.score(boardBits)
                tally.record(showdown.values, weight)
                for (p in 0 until n) {
                    val combos = optionCombos[p] ?: continue
                    val samples = tally.rangeSamples[p] ?: continue
                    val combo = combos[chosen[p]]
                    samples[combo] += weight
                    tally.rangeShares[p]!![combo] += tally.trialShares[p] * weight
                }
                // Progress fires every progressEvery × 4 boards; a false answer sets cancelled.
                sinceProgress++
                if (sinceProgress >= settings.progressEvery * 4) {
                    sinceProgress = 0L
                    if (!onProgress(tally.result(EquityMethod.EXACT, complete = false))) cancelled = true
                }
                return
            }
            val deck = setup.deck
            var i = start
            // Leaves enough later positions for the remaining depth. Example: a 48-card deck with
            // 5 missing allows a first index of at most 43, so indices 44..47 can hold the other
            // four.
            val max = deck.size - (setup.boardMissing - depth)
            while (i <= max) {
                if (cancelled) return
                val bit = CardBits.of(deck[i])
                // Only hole cards are in used; board cards stay distinct because indices ascend,
                // which also visits each board set once.
                if (bit and used == 0L) {
                    boardBits[known + depth] = bit
                    enumerateBoards(i + 1, depth + 1, used, weight)
                }
                i++
            }
        }

        private fun holdemCombosFrom(deck: IntArray): LongArray {
            // Holds all unordered pairs; for example, 48 cards give 48 × 47 / 2 = 1128 masks.
            val result = LongArray(deck.size * (deck.size - 1) / 2)
            var k = 0
            for (a in deck.indices) for (b in a + 1 until deck.size) {
                result[k++] = CardBits.of(deck[a]) or CardBits.of(deck[b])
            }
            return result
        }
    }

    // ─── Монте-Карло ─────────────────────────────────────────────────────────────

    private class MonteCarlo(
        val setup: Setup,
        val settings: EquitySettings,
        val onProgress: (EquityResult) -> Boolean,
    ) {
        private val tally = Tally(setup.n)
        private val showdown = Showdown(setup)
        private val boardBits = LongArray(5)
        /**
         * A seed gives a repeatable sequence; without one, the default generator is used.
         */
        private val random = settings.seed?.let { Random(it) } ?: Random.Default

        fun run(): EquityResult {
            val request = setup.request
            val n = setup.n
            val omaha = setup.game.isOmaha
            val holeN = setup.holeN

            request.board.forEachIndexed { i, card -> boardBits[i] = card.bit }

            // Диапазоны — с проверкой на то, что в диапазоне хоть что-то живое.
            val rangeMasks = arrayOfNulls<LongArray>(n)
            val rangeCombos = arrayOfNulls<IntArray>(n)
            val rangeCumulative = arrayOfNulls<IntArray>(n)
            val chosen = IntArray(n)
            val knownCount = IntArray(n)
            val knownMask = LongArray(n)

            request.players.forEachIndexed { p, hand ->
                when (hand) {
                    is PlayerHand.Range -> {
                        val available = hand.range.available(setup.fixedMask)
                        if (available.isEmpty()) {
                            throw EquityException(EquityException.Reason.EMPTY_RANGE, p)
                        }
                        rangeMasks[p] = LongArray(available.size) { Combos.mask(available[it]) }
                        rangeCombos[p] = available
                        val weights = available.map { hand.range.weight(it) }
                        // Cumulative sums are built only when weights differ; with equal weights,
                        // the plain nextInt below gives the same distribution.
                        if (weights.distinct().size > 1) {
                            var acc = 0
                            rangeCumulative[p] = IntArray(available.size) { i ->
                                acc += hand.range.weight(available[i])
                                acc
                            }
                        }
                        // Breakdowns are tracked for every range player, folded or not.
                        tally.rangeSamples[p] = LongArray(Combos.COUNT)
                        tally.rangeShares[p] = LongArray(Combos.COUNT)
                    }
                    is PlayerHand.Cards -> {
                        knownCount[p] = hand.cards.size
                        knownMask[p] = CardBits.of(hand.cards)
                        hand.cards.forEachIndexed { i, card ->
                            showdown.holeBits[p * holeN + i] = card.bit
                        }
                    }
                }
            }

            var consecutiveRejects = 0
            var sinceProgress = 0L

            // samples grows only when a showdown is recorded, so rejected trials do not count
            // toward maxTrials.
            while (tally.samples < settings.maxTrials) {
                // ── Сэмплируем руки диапазонщиков ────────────────────────────────
                // Комбинация, пересёкшаяся с уже занятыми картами, отбрасывает всю
                // итерацию; слишком много отказов подряд означает несовместные диапазоны.
                var used = setup.fixedMask
                var rejected = false
                for (p in 0 until n) {
                    val options = rangeMasks[p] ?: continue
                    val pick = rangeCumulative[p]?.let { pickWeighted(it, random) }
                        ?: random.nextInt(options.size)
                    val mask = options[pick]
                    chosen[p] = pick
                    // Пересечение — отбрасываем итерацию целиком.
                    if (mask and used != 0L) {
                        rejected = true
                        break
                    }
                    used = used or mask
                    showdown.holeMasks[p] = mask
                }
                if (rejected) {
                    // Only consecutive rejections count; the next accepted trial resets the
                    // counter.
                    consecutiveRejects++
                    if (consecutiveRejects > MAX_CONSECUTIVE_REJECTS) {
                        throw EquityException(EquityException.Reason.RANGES_CONFLICT)
                    }
                    continue
                }
                consecutiveRejects = 0

                // ── Добираем недостающие карты рук ───────────────────────────────
                for (p in 0 until n) {
                    // Range players already hold their sampled combo.
                    if (rangeMasks[p] != null) continue
                    var hole = knownMask[p]
                    // New cards fill the slots after the given ones, so the same holeBits slots
                    // are overwritten on every trial.
                    for (i in knownCount[p] until knownCount[p] + setup.missing[p]) {
                        var bit: Long
                        // Draws from the full deck until an unused card appears; Setup's
                        // card-count check ensures one exists.
                        do {
                            bit = CardBits.of(random.nextInt(Card.DECK_SIZE))
                        } while (bit and used != 0L)
                        used = used or bit
                        hole = hole or bit
                        // Only Omaha needs per-card bits; Hold'em scores from holeMasks.
                        if (omaha) showdown.holeBits[p * holeN + i] = bit
                    }
                    showdown.holeMasks[p] = hole
                }
                // ── Добираем борд ────────────────────────────────────────────────
                for (i in request.board.size until 5) {
                    var bit: Long
                    do {
                        bit = CardBits.of(random.nextInt(Card.DECK_SIZE))
                    } while (bit and used != 0L)
                    used = used or bit
                    boardBits[i] = bit
                }
                // Hole cards change every trial, so Omaha pairs are rebuilt before scoring.
                if (omaha) showdown.prepareOmahaPairs()

                showdown.score(boardBits)
                tally.record(showdown.values)
                for (p in 0 until n) {
                    val options = rangeCombos[p] ?: continue
                    val samples = tally.rangeSamples[p] ?: continue
                    val combo = options[chosen[p]]
                    samples[combo]++
                    tally.rangeShares[p]!![combo] += tally.trialShares[p]
                }

                // Every progressEvery trials a partial result is built. Once minTrials is reached
                // and standardError is below the target, the loop breaks and falls through to the
                // complete result.
                sinceProgress++
                if (sinceProgress >= settings.progressEvery) {
                    sinceProgress = 0L
                    val partial = tally.result(EquityMethod.MONTE_CARLO, complete = false)
                    if (tally.samples >= settings.minTrials &&
                        partial.standardError < settings.targetStandardError
                    ) {
                        break
                    }
                    // A false answer ends the run with the partial result, marked incomplete and
                    // with no final callback.
                    if (!onProgress(partial)) return partial
                }
            }

            // Reached at maxTrials or on convergence; the final callback's answer is ignored.
            val result = tally.result(EquityMethod.MONTE_CARLO, complete = true)
            onProgress(result)
            return result
        }

    }
}
