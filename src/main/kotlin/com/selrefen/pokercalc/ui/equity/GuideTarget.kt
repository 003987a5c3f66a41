package com.selrefen.pokercalc.ui.equity

/** A part of the equity screen that a guide hint can point at. */
internal enum class GuideTarget {
    /**
     * Only these three screen areas can be highlighted by a hint.
     */
    YOUR_HAND,
    THEIR_RANGE,
    BOARD,
}
