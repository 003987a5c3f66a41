package com.selrefen.pokercalc.engine

/** The category of a player's made hand, from strongest to weakest. */
enum class MadeHand {
    /**
     * Declaration order is strength order; HitStats results list categories in it.
     */
    STRAIGHT_FLUSH,
    QUADS,
    FULL_HOUSE,
    FLUSH,
    STRAIGHT,
    SET,
    TRIPS,
    TWO_PAIR,
    OVERPAIR,
    TOP_PAIR,
    UNDERPAIR,
    MIDDLE_PAIR,
    WEAK_PAIR,
    ACE_HIGH,
    NOTHING,
}
