package com.selrefen.pokercalc.engine

/**
 * Each strength refines one coarse MadeHand through madeHand. Several strengths share the same category,
 * e.g. three flush tiers.
 */
enum class Strength(val madeHand: MadeHand) {
    // flushes
    NUT_FLUSH(MadeHand.FLUSH), SECOND_NUT_FLUSH(MadeHand.FLUSH), WEAKER_FLUSH(MadeHand.FLUSH),
    // straights
    NUT_STRAIGHT(MadeHand.STRAIGHT), LOWER_STRAIGHT(MadeHand.STRAIGHT),
    // sets
    TOP_SET(MadeHand.SET), MIDDLE_SET(MadeHand.SET), BOTTOM_SET(MadeHand.SET),
    // two pair
    TOP_TWO(MadeHand.TWO_PAIR), TOP_AND_LOWER(MadeHand.TWO_PAIR), LOWER_TWO(MadeHand.TWO_PAIR),
    // one pair (hole-card kicker)
    TOP_KICKER(MadeHand.TOP_PAIR), GOOD_KICKER(MadeHand.TOP_PAIR), WEAK_KICKER(MadeHand.TOP_PAIR),
}
