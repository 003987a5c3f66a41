package com.selrefen.pokercalc.engine

/**
 * A playing card, stored as a single id in 0..51: `id = rank * 4 + suit`.
 */
@JvmInline
value class Card(val id: Int) {
    init {
        // Every construction checks the id, so an out-of-range rank * 4 + suit from of() fails
        // here.
        require(id in 0 until DECK_SIZE) { "Card id out of range: $id" }
    }

    /**
     * Equal to id / 4 because ids are never negative.
     */
    val rank: Int get() = id ushr 2 // 0..12, 0 = '2' ... 12 = 'A'
    val suit: Int get() = id and 3  // 0 clubs, 1 diamonds, 2 hearts, 3 spades

    /** The card's id, as hashes and lookups read it. */
    val value: Int get() = id

    /** One-hot bit for this card in a card mask. */
    val bit: Long get() = CardBits.of(id)

    override fun toString(): String = "${RANK_CHARS[rank]}${SUIT_CHARS[suit]}"

    companion object {
        const val DECK_SIZE = 52

        const val CLUBS = 0
        const val DIAMONDS = 1
        const val HEARTS = 2
        const val SPADES = 3

        const val RANK_CHARS = "23456789TJQKA"
        const val SUIT_CHARS = "cdhs"

        val ALL: List<Card> = List(DECK_SIZE) { Card(it) }

        fun of(rank: Int, suit: Int): Card {
            return Card(rank * 4 + suit)
        }

        fun parseRank(c: Char): Int =
            RANK_CHARS.indexOf(c.uppercaseChar())
                .also { require(it >= 0) { "Unknown rank '$c'" } }

        fun parseSuit(c: Char): Int =
            SUIT_CHARS.indexOf(c.lowercaseChar())
                .also { require(it >= 0) { "Unknown suit '$c'" } }

        /** Parses a card written like "As" or "Td" (rank then suit, case-insensitive, surrounding whitespace ignored). */
        fun parse(text: String): Card {
            val t = text.trim()
            // The length check follows trimming, so " As " passes but "10s" does not.
            require(t.length == 2) { "Card must be two characters: '$text'" }
            return of(parseRank(t[0]), parseSuit(t[1]))
        }
    }
}
