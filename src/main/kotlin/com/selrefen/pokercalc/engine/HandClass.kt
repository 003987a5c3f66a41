package com.selrefen.pokercalc.engine

/**
 * One of the 169 strategically distinct starting hands: `AA`, `AKs`, `AKo`, ...
 * Ranks are 0..12 (0 = `2` ... 12 = `A`). For pairs [highRank] == [lowRank] and [suited] is false.
 * Hands are grid-indexed to match the rows/columns of a standard 13x13 chart.
 */
data class HandClass(val highRank: Int, val lowRank: Int, val suited: Boolean) {
    init {
        require(highRank in 0..12 && lowRank in 0..12 && highRank >= lowRank)
        require(!suited || highRank != lowRank) { "Pairs cannot be suited" }
    }

    val isPair: Boolean get() = highRank == lowRank

    /** Number of raw two-card combos this class stands for: 6 (pair), 4 (suited), 12 (offsuit). */
    val comboCount: Int get() = if (isPair) 6 else if (suited) 4 else 12

    /** The concrete [Combos] indices this class stands for (built once, then reused). */
    fun combos(): IntArray = COMBO_TABLE[(highRank * 13 + lowRank) * 2 + if (suited) 1 else 0]

    override fun toString(): String {
        val r = "23456789TJQKA"
        val base = "${r[highRank]}${r[lowRank]}"
        return if (isPair) base else base + (if (suited) "s" else "o")
    }

    companion object {
        /** All 169 classes in grid order: row-major over a 13x13 matrix (row = high card descending). */
        val ALL: List<HandClass> = List(169) { atGrid(it / 13, it % 13) }

        /**
         * COMBO_TABLE initialises after ALL, so building ALL must never call combos().
         */
        private val COMBO_TABLE: Array<IntArray> = buildComboTable()

        /** The class for grid cell ([row], [col]) of a 13x13 starting-hand chart. */
        fun atGrid(row: Int, col: Int): HandClass {
            // Row 0 is the ace, so the chart reads A..2 while ranks run 0..12 upward.
            val r1 = 12 - row
            val r2 = 12 - col
            return when {
                row == col -> HandClass(r1, r1, false)
                // Above the diagonal is suited and below is offsuit. atGrid(0, 1) is AKs and
                // atGrid(1, 0) is AKo.
                row < col -> HandClass(r1, r2, true)
                else -> HandClass(r2, r1, false)
            }
        }

        /** The class a concrete two-card [combo] belongs to. */
        fun of(combo: Int): HandClass {
            val a = Combos.high(combo)
            val b = Combos.low(combo)
            val hi = maxOf(a.rank, b.rank)
            val lo = minOf(a.rank, b.rank)
            // Equal ranks can share no suit, but the check keeps pairs unsuited for init.
            return HandClass(hi, lo, hi != lo && a.suit == b.suit)
        }

        /**
         * Parses a hand class string: `AA` (pair), `AKs` / `AKo` (suited / offsuit). Order-insensitive;
         * the suffix is case-insensitive. Throws for anything that is not one of the 169 forms.
         */
        fun parse(text: String): HandClass {
            require(text.length in 2..3) { "Bad hand class '$text'" }
            val a = Card.parseRank(text[0])
            val b = Card.parseRank(text[1])
            val hi = maxOf(a, b)
            val lo = minOf(a, b)
            val suited = when (text.getOrNull(2)?.lowercaseChar()) {
                's' -> true
                'o' -> false
                // Two ranks with no suffix are only valid for pairs. "AK" throws.
                null -> false.also {
                    require(hi == lo) { "Specify s or o for '$text'" }
                }
                else -> throw IllegalArgumentException("Bad hand class '$text'")
            }
            return HandClass(hi, lo, suited)
        }

        private fun buildComboTable(): Array<IntArray> {
            val table = Array(169 * 2) { IntArray(0) }
            for (hi in 0..12) for (lo in 0..hi) for (suited in listOf(false, true)) {
                if (hi == lo && suited) continue
                val out = ArrayList<Int>(12)
                for (s1 in 0..3) for (s2 in 0..3) {
                    val c1 = hi * 4 + s1
                    val c2 = lo * 4 + s2
                    when {
                        // Card index is rank * 4 + suit. Keeping s1 < s2 counts each unordered
                        // pair once, giving C(4,2) = 6.
                        hi == lo -> if (s1 < s2) out.add(Combos.index(c1, c2))     // dedupe the 6 pairs
                        suited -> if (s1 == s2) out.add(Combos.index(c1, c2))      // 4 same-suit
                        else -> if (s1 != s2) out.add(Combos.index(c1, c2))        // 12 off-suit
                    }
                }
                // Slot = (hi * 13 + lo) * 2 + suited, e.g. AKs is (12 * 13 + 11) * 2 + 1 = 335.
                // Slots with lo > hi, and suited pairs, stay empty.
                table[(hi * 13 + lo) * 2 + if (suited) 1 else 0] = out.toIntArray()
            }
            return table
        }
    }
}
