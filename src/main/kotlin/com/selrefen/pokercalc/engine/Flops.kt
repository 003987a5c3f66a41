/*
 * Builds a table of every three-card flop once, when the object is first used, with card ids in
 * ascending order, and stores each flop's cards, bitmask and category ordinals in parallel arrays
 * indexed by flop number. The accessors only read these arrays and turn the stored bytes back into
 * enum values.
 */
package com.selrefen.pokercalc.engine

object Flops {
    const val COUNT = 22_100

    /**
     * Flop f keeps its three ids at 3f, 3f+1 and 3f+2.
     */
    private val CARDS = IntArray(COUNT * 3)
    private val MASKS = LongArray(COUNT)
    private val PAIRING = ByteArray(COUNT)
    private val SUITS = ByteArray(COUNT)
    private val HIGH = ByteArray(COUNT)
    private val CONNECT = ByteArray(COUNT)

    init {
        var f = 0
        for (a in 0 until Card.DECK_SIZE) {
            for (b in a + 1 until Card.DECK_SIZE) {
                for (c in b + 1 until Card.DECK_SIZE) {
                    CARDS[f * 3] = a; CARDS[f * 3 + 1] = b; CARDS[f * 3 + 2] = c
                    MASKS[f] = CardBits.of(a) or CardBits.of(b) or CardBits.of(c)

                    // A rank is the id shifted right by 2 and a suit is its low 2 bits, so id 9 is
                    // rank 2, suit 1.
                    val ranks = intArrayOf(a ushr 2, b ushr 2, c ushr 2)
                    val distinct = ranks.distinct()
                    PAIRING[f] = (when (distinct.size) {
                        2 -> FlopPairing.PAIRED
                        3 -> FlopPairing.UNPAIRED
                        else -> FlopPairing.TRIPS
                    }).ordinal.toByte()

                    val suitSet = intArrayOf(a and 3, b and 3, c and 3).distinct()
                    SUITS[f] = (when (suitSet.size) {
                        2 -> FlopSuits.TWO_TONE
                        3 -> FlopSuits.RAINBOW
                        else -> FlopSuits.MONOTONE
                    }).ordinal.toByte()

                    HIGH[f] = ranks.max().toByte()
                    CONNECT[f] = connect(distinct).ordinal.toByte()
                    f++
                }
            }
        }
        // Loading fails if the loops produced anything other than COUNT flops.
        check(f == COUNT)
    }

    private fun connect(distinct: List<Int>): FlopConnect {
        // Most distinct ranks inside any 5-rank span: 2 = draw, 3+ = straight.
        // Rank 12 (ace) also counts as the lowest rank.
        var mask = 0
        // Rank r sets bit r+1, and an ace also sets bit 0. For ranks 12, 0, 1 this sets bits 0, 1,
        // 2 and 13, so the window at low 0 counts 3 and the flop is STRAIGHT.
        for (r in distinct) mask = mask or (1 shl (r + 1))
        if (12 in distinct) mask = mask or 1
        var best = 0
        for (low in 0..9) best = maxOf(best, (mask ushr low and 0x1F).countOneBits())
        return when {
            best >= 3 -> FlopConnect.STRAIGHT
            best == 2 -> FlopConnect.DRAW
            else -> FlopConnect.DRY
        }
    }

    /**
     * i must be 0, 1 or 2.
     */
    fun card(flop: Int, i: Int): Card = Card(CARDS[flop * 3 + i])
    fun cards(flop: Int): List<Card> = List(3) { card(flop, it) }
    fun mask(flop: Int): Long = MASKS[flop]
    fun pairing(flop: Int): FlopPairing = FlopPairing.entries[PAIRING[flop].toInt()]
    fun suits(flop: Int): FlopSuits = FlopSuits.entries[SUITS[flop].toInt()]
    fun high(flop: Int): Int = HIGH[flop].toInt()
    fun connect(flop: Int): FlopConnect = FlopConnect.entries[CONNECT[flop].toInt()]
    internal fun cardId(flop: Int, i: Int): Int = CARDS[flop * 3 + i]
}
