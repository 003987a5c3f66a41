package com.selrefen.pokercalc.engine

/**
 * Card sets as [Long] masks. A card's bit position is `suit * 16 + rank`,
 * so each suit occupies its own 16-bit lane.
 */
object CardBits {
    private val BITS = LongArray(Card.DECK_SIZE) {
        val rank = it ushr 2
        val suit = it and 3
        // 13 ranks fit in a 16-bit lane with room to spare. For example, Ah is id 50, so rank 12
        // and suit 2 give bit 44.
        1L shl (suit * 16 + rank)
    }

    /** The bit for a single card id, 0..51. */
    fun of(id: Int): Long = BITS[id]

    /** Mask containing exactly the given cards. */
    fun of(cards: Iterable<Card>): Long = cards.fold(0L) { acc, card -> acc or card.bit }

    /** Number of cards in the mask. */
    fun count(mask: Long): Int = mask.countOneBits()

    /** The cards in the mask. */
    fun toCards(mask: Long): List<Card> = Card.ALL.filter { (mask and it.bit) != 0L }
}
