package com.selrefen.pokercalc.engine

/**
 * The 1326 two-card Texas Hold'em combinations.
 *
 * Combo (c1, c2) is addressed by `index = high * (high - 1) / 2 + low`, where
 * `high = max(c1, c2)` and `low = min(c1, c2)` in card ids — a gap-free
 * mapping onto 0..1325.
 */
object Combos {
    /**
     * 52 * 51 / 2 unordered pairs of distinct cards.
     */
    const val COUNT = 1326

    // index -> (high, low) card ids, derived once so high()/low() are O(1).
    private val HIGH = IntArray(COUNT)
    private val LOW = IntArray(COUNT)

    init {
        // high starts at 1 because id 0 has no lower card to pair with.
        for (high in 1 until Card.DECK_SIZE) {
            for (low in 0 until high) {
                val i = index(high, low)
                HIGH[i] = high
                LOW[i] = low
            }
        }
    }

    /** Index of the combo made of card ids [c1] and [c2] (order-independent). */
    fun index(c1: Int, c2: Int): Int {
        require(c1 != c2) { "A combo needs two different cards" }
        val high = maxOf(c1, c2)
        val low = minOf(c1, c2)
        // The term high * (high - 1) / 2 counts the pairs whose ids are all below high. For
        // example, (51, 50) gives 1275 + 50 = 1325, the last index.
        return high * (high - 1) / 2 + low
    }

    /** Index of the combo made of [c1] and [c2] (order-independent). */
    fun index(c1: Card, c2: Card): Int = index(c1.id, c2.id)

    /** The higher-id card of the combo at [index]. */
    fun high(index: Int): Card = Card(HIGH[index])

    /** The lower-id card of the combo at [index]. */
    fun low(index: Int): Card = Card(LOW[index])

    /** The two-card [CardBits] mask of the combo at [index]. */
    fun mask(index: Int): Long = CardBits.of(HIGH[index]) or CardBits.of(LOW[index])

    /** The combo at [index] as a two-card string, e.g. "AsKd". */
    fun format(index: Int): String = high(index).toString() + low(index).toString()
}
