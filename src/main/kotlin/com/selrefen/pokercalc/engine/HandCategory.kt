package com.selrefen.pokercalc.engine

/** The bits of a packed hand value above the low 20 hold the category's ordinal (0 = high card ... 8 = straight flush). */
enum class HandCategory {
    HIGH_CARD, ONE_PAIR, TWO_PAIR, THREE_OF_A_KIND, STRAIGHT, FLUSH,
    FULL_HOUSE, FOUR_OF_A_KIND, STRAIGHT_FLUSH;

    companion object {
        /**
         * Values at or above 9 shl 20, or negative, throw; 0x500000 gives FLUSH.
         */
        fun of(handValue: Int): HandCategory = entries[handValue ushr HandEvaluator.CATEGORY_SHIFT]
    }
}
