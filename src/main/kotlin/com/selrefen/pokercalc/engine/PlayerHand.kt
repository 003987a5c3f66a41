package com.selrefen.pokercalc.engine

/**
 * A player's known information entering the calculation.
 *
 * - [Cards] — an exact hand. An empty list means the player is random.
 * - [Range] — a range of starting hands.
 */
sealed interface PlayerHand {

    data class Cards(val cards: List<Card>) : PlayerHand

    data class Range(val range: HandRange) : PlayerHand

    /**
     * Equal to any other Cards with an empty list, since Cards is a data class.
     */
    companion object {
        /** Fully random hand — equivalent to an empty [Cards] selection. */
        val RANDOM: PlayerHand = Cards(emptyList())
    }
}
