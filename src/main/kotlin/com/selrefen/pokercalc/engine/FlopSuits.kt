package com.selrefen.pokercalc.engine

/**
 * Chosen by the number of distinct suits: 3, 2 or 1.
 */
enum class FlopSuits {
    /** 3 distinct suits, no cards of any suit pair. */
    RAINBOW,
    /** A 2-tone colored flop (one suit x2 + one suit x1). */
    TWO_TONE,
    /** One suit x3. */
    MONOTONE,
}
