/*
 * Lists coarse made-hand categories; PreflopBreakdown indexes per-class arrays by ordinal, so
 * declaration order matters.
 */
package com.selrefen.pokercalc.engine

/** Coarse made-hand category. */
enum class MadeHand {
    STRAIGHT_FLUSH, QUADS, FULL_HOUSE, FLUSH, STRAIGHT,
    SET, TRIPS, TWO_PAIR,
    OVERPAIR, TOP_PAIR, UNDERPAIR, MIDDLE_PAIR, WEAK_PAIR,
    ACE_HIGH,
    NOTHING,
    PLAYS_BOARD;
}
