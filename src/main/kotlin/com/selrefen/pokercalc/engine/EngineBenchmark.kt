/*
 * Times a fixed set of workloads against HandEvaluator and EquityCalculator and returns one
 * formatted Line per workload. Each round of run builds its requests from card strings and range
 * text through the small helpers at the end. It then times one evaluator loop followed by a series
 * of equity calculations, each measured from its own monotonic clock mark. Requests with default
 * EquitySettings run side by side with the same kind of request under mc settings. Rounds share no
 * state, so every round redoes all the work.
 */
package com.selrefen.pokercalc.engine

import kotlin.random.Random
import kotlin.time.TimeSource

/**
 * Simple micro-benchmark harness for the hand evaluator and the equity calculator.
 */
object EngineBenchmark {

    /**
     * One benchmark result: wall time in milliseconds, the sample count reported by the workload,
     * and a free-text detail.
     */
    data class Line(
        val name: String,
        val millis: Double,
        val samples: Long,
        val detail: String,
    ) {
        override fun toString(): String {
            // Truncates to one decimal place, so 12.345 becomes 123 and then 12.3.
            val ms = (millis * 10).toLong() / 10.0
            // Fixed widths of 36, 8 and 9 keep the columns aligned, but a longer name is not cut
            // and pushes its row to the right.
            return name.padEnd(36) + " " + ms.toString().padStart(8) + " ms  " +
                samples.toString().padStart(9) + " samples  $detail"
        }
    }

    /**
     * Each round adds 14 lines: one from the evaluator and 13 from equity calls. A rounds value of
     * zero or less returns an empty list.
     */
    fun run(rounds: Int = 2): List<Line> = buildList {
        // The " #n" suffix is added only when more than one round runs, so single-round names stay
        // plain.
        repeat(rounds) { round ->
            val tag = if (rounds > 1) " #${round + 1}" else ""

            add(evaluator(2_000_000, tag))

            // Exact: preflop heads-up (full enumeration of C(48, 5)).
            add(
                equity(
                    "HE AsAh vs KsKh preflop (exact)$tag",
                    req(GameType.HOLDEM, "AsAh", "KsKh"),
                ),
            )
            // Exact: preflop three-way.
            add(
                equity(
                    "HE 3-way preflop (exact)$tag",
                    req(GameType.HOLDEM, "AsAh", "KsKh", "QdJd"),
                ),
            )
            // Monte Carlo: heads-up with ranges.
            add(
                equity(
                    "HE QQ+,AK vs 22+ (MC 1M)$tag",
                    EquityRequest(GameType.HOLDEM, listOf(range("QQ+, AK"), range("22+"))),
                    mc(1_000_000),
                ),
            )
            // Monte Carlo: multi-way.
            add(
                equity(
                    "HE 6 random players (MC 1M)$tag",
                    EquityRequest(GameType.HOLDEM, List(6) { PlayerHand.RANDOM }),
                    mc(1_000_000),
                ),
            )
            // Monte Carlo: Omaha.
            add(
                equity(
                    "PLO AsAhKsKh vs random (MC 300k)$tag",
                    EquityRequest(GameType.OMAHA, listOf(cards("AsAhKsKh"), PlayerHand.RANDOM)),
                    mc(300_000),
                ),
            )
            // Exact: Omaha on the flop with two players.
            add(
                equity(
                    "PLO flop HU (exact)$tag",
                    req(GameType.OMAHA, "AsAhKsKh", "QdJdTc9c", board = "8d7d2s"),
                ),
            )
            // Monte Carlo: Omaha 5 and Omaha 6 against a random hand.
            add(
                equity(
                    "PLO5 AsAhKsKhQd vs random (MC 300k)$tag",
                    EquityRequest(GameType.OMAHA5, listOf(cards("AsAhKsKhQd"), PlayerHand.RANDOM)),
                    mc(300_000),
                ),
            )
            add(
                equity(
                    "PLO6 AsAhKsKhQdJd vs random (MC 300k)$tag",
                    EquityRequest(GameType.OMAHA6, listOf(cards("AsAhKsKhQdJd"), PlayerHand.RANDOM)),
                    mc(300_000),
                ),
            )
            // Exact: Omaha 6 on the flop with two players.
            add(
                equity(
                    "PLO6 flop HU (exact)$tag",
                    req(GameType.OMAHA6, "AsAhKsKhQdJd", "Tc9c8h7h6s5s", board = "8d7d2s"),
                ),
            )
            // Postflop equity against a button open-range.
            val openRange = range(
                "22+, A2s+, K4s+, Q6s+, J7s+, T7s+, 96s+, 86s+, 75s+, 64s+, 54s, " +
                    "A4o+, K9o+, Q9o+, J9o+, T9o",
            )
            // The flop is parsed once and shared by the three flop requests that follow.
            val flopPost = parseCards("Qh7h2c")
            add(
                equity(
                    "HE AhKh vs BTN range, flop (exact)$tag",
                    EquityRequest(
                        GameType.HOLDEM,
                        listOf(cards("AhKh"), openRange),
                        board = flopPost,
                    ),
                ),
            )
            // Same request as the one above but with Monte Carlo settings, so both methods are
            // timed on identical input.
            add(
                equity(
                    "HE AhKh vs BTN range, flop (MC 1M)$tag",
                    EquityRequest(
                        GameType.HOLDEM,
                        listOf(cards("AhKh"), openRange),
                        board = flopPost,
                    ),
                    mc(1_000_000),
                ),
            )
            // Range-free equity against random on the flop.
            add(
                equity(
                    "HE AhKh vs random, flop (exact)$tag",
                    EquityRequest(GameType.HOLDEM, listOf(cards("AhKh"), PlayerHand.RANDOM), board = flopPost),
                ),
            )
            // Multi-way on the river: one specific hand against two random hands.
            add(
                equity(
                    "HE AhKh vs 2 random, river (exact)$tag",
                    EquityRequest(
                        GameType.HOLDEM,
                        listOf(cards("AhKh"), PlayerHand.RANDOM, PlayerHand.RANDOM),
                        board = parseCards("Qh7h2c9dTs"),
                    ),
                ),
            )
        }
    }

    private fun evaluator(n: Int, tag: String): Line {
        // The fixed seed gives the same 4096 hands on every call.
        val rnd = Random(1)
        // The table size is a power of two, so the loop can wrap its index with the mask 4095
        // instead of a modulo.
        val hands = LongArray(4096) {
            var m = 0L
            // Keeps drawing until the mask has seven set bits, so a draw that adds no new bit just
            // costs another pass.
            while (m.countOneBits() < 7) m = m or CardBits.of(rnd.nextInt(Card.DECK_SIZE))
            m
        }
        // Every evaluation result is summed into sink, and sink is read when the detail text is
        // built.
        var sink = 0
        val mark = TimeSource.Monotonic.markNow()
        for (i in 0 until n) sink += HandEvaluator.evaluate(hands[i and 4095])
        val ms = mark.elapsedNow().inWholeMicroseconds / 1000.0
        // Worked example: 2,000,000 evals in 100 ms gives 2e6 / 0.1 s / 1e6 = 20, shown as 20.0 M
        // evals/s after one-decimal truncation.
        val rate = (n / (ms / 1000.0) / 1e6 * 10).toLong() / 10.0
        return Line("7-card evaluator$tag", ms, n.toLong(), "$rate M evals/s" + if (sink == 42) "!" else "")
    }

    private fun equity(
        name: String,
        request: EquityRequest,
        settings: EquitySettings = EquitySettings(),
    ): Line {
        // The measured time includes constructing the calculator as well as running the
        // calculation.
        val mark = TimeSource.Monotonic.markNow()
        val r = EquityCalculator().calculate(request, settings)
        val ms = mark.elapsedNow().inWholeMicroseconds / 1000.0
        // Turns each player's equity into a percentage with two decimals, so 0.81234 becomes
        // 81.23, joined by "/" in player order.
        val eq = r.players.joinToString("/") { ((it.equity * 10000).toLong() / 100.0).toString() }
        return Line(name, ms, r.samples, "${r.method} eq=$eq")
    }

    private fun cards(s: String) = PlayerHand.Cards(parseCards(s))

    private fun range(s: String) = PlayerHand.Range(HandRange.parse(s))

    /**
     * Passes the trial count as the second positional argument, together with a fixed seed of 7.
     */
    private fun mc(trials: Long) = EquitySettings(0L, trials, 0.0, seed = 7)

    /**
     * Each vararg string becomes one fixed Cards hand, in the order given, and the board string is
     * parsed the same way.
     */
    private fun req(game: GameType, vararg hands: String, board: String = "") =
        EquityRequest(game, hands.map { cards(it) }, parseCards(board))
}
