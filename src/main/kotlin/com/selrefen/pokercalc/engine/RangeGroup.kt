package com.selrefen.pokercalc.engine

/**
 * Quick-select range presets: hand groupings plus the Sklansky-Malmuth tiers.
 *
 * [notation] is parsed into a [HandRange] lazily, once.
 */
enum class RangeGroup(
    val notation: String,
) {

    // region Custom grouping
    PAIRS_ALL("22+"),
    /**
     * TT+ expands upward from TT through AA.
     */
    PAIRS_HIGH("TT+"),
    PAIRS_MEDIUM("66-99"),
    PAIRS_LOW("22-55"),
    /**
     * Without an s or o suffix, each entry covers both suited and offsuit combos.
     */
    BROADWAYS("AK, AQ, AJ, AT, KQ, KJ, KT, QJ, QT, JT"),
    /**
     * A2s+ raises the kicker from A2s up to AKs.
     */
    SUITED_ACES("A2s+"),
    OFFSUIT_ACES("A2o+"),
    SUITED_CONNECTORS("AKs, KQs, QJs, JTs, T9s, 98s, 87s, 76s, 65s, 54s, 43s, 32s"),
    SUITED_ONE_GAPPERS("AQs, KJs, QTs, J9s, T8s, 97s, 86s, 75s, 64s, 53s, 42s"),
    SUITED_TWO_GAPPERS("AJs, KTs, Q9s, J8s, T7s, 96s, 85s, 74s, 63s, 52s"),
    // endregion

    // region Sklansky-Malmuth tiers
    SKLANSKY_1("AA, KK, QQ, JJ, AKs"),
    /**
     * Tiers hold only their own hands, not stronger ones: this one lacks AA.
     */
    SKLANSKY_2("TT, AQs, AJs, KQs, AKo"),
    SKLANSKY_3("99, ATs, KJs, QJs, JTs, AQo"),
    SKLANSKY_4("88, KTs, QTs, J9s, T9s, 98s, AJo, KQo"),
    SKLANSKY_5("77, A9s, A8s, A7s, A6s, A5s, A4s, A3s, A2s, Q9s, T8s, 97s, 87s, 76s, 65s, KJo, QJo, JTo"),
    SKLANSKY_6("66, 55, K9s, J8s, 86s, 75s, 54s, ATo, KTo, QTo"),
    SKLANSKY_7("44, 33, 22, K8s, K7s, K6s, K5s, K4s, K3s, K2s, Q8s, T7s, 64s, 53s, 43s, J9o, T9o, 98o"),
    SKLANSKY_8("J7s, 96s, 85s, 74s, 42s, 32s, A9o, K9o, Q9o, J8o, T8o, 87o, 76o, 65o, 54o"),
    // endregion
    ;

    /** [notation] parsed into a [HandRange], evaluated once on demand. */
    val range: HandRange by lazy { HandRange.parse(notation) }

    /**
     * Cumulative ranges need the earlier tiers joined in, taking entries from this list in order.
     */
    companion object {
        /** The Sklansky-Malmuth tiers, ordered strongest to weakest. */
        val SKLANSKY: List<RangeGroup> = listOf(
            SKLANSKY_1,
            SKLANSKY_2,
            SKLANSKY_3,
            SKLANSKY_4,
            SKLANSKY_5,
            SKLANSKY_6,
            SKLANSKY_7,
            SKLANSKY_8,
        )
    }
}
